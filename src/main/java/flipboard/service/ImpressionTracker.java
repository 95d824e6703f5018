package flipboard.service;

import flipboard.model.Ad;
import flipboard.toolbox.usage.UsageEvent;

import java.util.HashSet;
import java.util.Set;

/** Reports each item or ad impression once per app run, as a usage event. */
public class ImpressionTracker {

    public enum Type {
        IMPRESSION, AD
    }

    /** Tracks the impressions of ads. */
    public static class AdTracker {
        public void track(Ad ad) {
            trackImpression(ad.impressionValue, Type.AD, ad);
        }
    }

    public static final AdTracker adTracker = new AdTracker();

    private static final Set<String> tracked = new HashSet<>();

    /** Reports the impression unless it was already reported; ad is the ad shown, or null. */
    public static void trackImpression(String impressionValue, Type type, Ad ad) {
        if (impressionValue == null) {
            return;
        }
        synchronized (tracked) {
            if (!tracked.add(impressionValue)) {
                return;
            }
        }
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
                .set("impression_type", type.name())
                .set("impression_value", impressionValue)
                .set("ad_id", ad != null ? ad.ad_id : null)
                .submit();
    }
}
