package flipboard.service;

import flipboard.model.PartnerPaywall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The signed-in account with its partner paywalls. The one instance is the User. */
public abstract class Account extends Account2 {
    private final Map<String, PartnerPaywall> paywalls = new HashMap<>();

    /** Whether the signed-in user has a paywall record for this partner. */
    public static boolean isPaywalled(String partnerId) {
        FlipboardManager manager = FlipboardManager.instance;
        return partnerId != null && manager != null && manager.user.paywall(partnerId) != null;
    }

    public String paywallStatus(String partnerId) {
        PartnerPaywall paywall = paywall(partnerId);
        return paywall != null ? paywall.status : null;
    }

    public String paywallAccessLevel(String partnerId) {
        PartnerPaywall paywall = paywall(partnerId);
        return paywall != null ? paywall.accessLevel : null;
    }

    PartnerPaywall paywall(String partnerId) {
        synchronized (paywalls) {
            return paywalls.get(partnerId);
        }
    }

    void setPaywalls(List<PartnerPaywall> list) {
        synchronized (paywalls) {
            paywalls.clear();
            if (list != null) {
                for (PartnerPaywall paywall : list) {
                    paywalls.put(paywall.partnerId, paywall);
                }
            }
        }
    }
}
