/*
 * Keeps the account's partner paywalls by partner id and answers status and access-level lookups.
 * setPaywalls replaces the whole map.
 */
package flipboard.service;

import flipboard.model.PartnerPaywall;
import java.util.*;

/** The signed-in account with its partner paywalls. */
public abstract class Account extends Account2 {
    /**
     * Synchronized, since the map may be read and replaced from different threads.
     */
    final Map<String, PartnerPaywall> paywalls = Collections.synchronizedMap(new HashMap<String, PartnerPaywall>());

    /**
     * Looks in the current user's paywalls, not this account's; a null id gives false.
     */
    public static boolean isPaywalled(String partnerId) {
        return partnerId != null && FlipboardManager.instance.user.paywalls.containsKey(partnerId);
    }

    /**
     * Gives null for a partner with no paywall entry.
     */
    public String paywallStatus(String partnerId) {
        PartnerPaywall paywall = paywalls.get(partnerId);
        return paywall != null ? paywall.status : null;
    }

    public String paywallAccessLevel(String partnerId) {
        PartnerPaywall paywall = paywalls.get(partnerId);
        return paywall != null ? paywall.accessLevel : null;
    }

    /**
     * A null list empties the map; a later entry with the same partner id replaces an earlier one.
     */
    void setPaywalls(List<PartnerPaywall> list) {
        paywalls.clear();
        for (PartnerPaywall paywall : list != null ? list : Collections.<PartnerPaywall>emptyList()) {
            paywalls.put(paywall.partnerId, paywall);
        }
    }
}
