/*
 * Keeps the impression values it has already reported in a process-wide set under its own lock,
 * and submits a viewed/section usage event with type, value and any ad id the first time a value
 * appears; AdTracker sends ads down this same path with Type.AD.
 */
package flipboard.service

import flipboard.model.Ad
import flipboard.toolbox.usage.UsageEvent

/** Reports each item or ad impression once per app run, as a usage event. */
object ImpressionTracker {
    enum class Type { IMPRESSION, AD }

    class AdTracker {
        fun track(ad: Ad) = trackImpression(ad.impressionValue, Type.AD, ad)
    }

    @JvmField
    val adTracker = AdTracker()
    private val tracked = HashSet<String>()

    @JvmStatic
    fun trackImpression(impressionValue: String?, type: Type, ad: Ad?) {
        // A null value is ignored; add returns false for a repeat, which also ends the call.
        if (impressionValue == null || !synchronized(tracked) { tracked.add(impressionValue) }) return
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
                .set("impression_type", type.name)
                .set("impression_value", impressionValue)
                .set("ad_id", ad?.ad_id)
                .submit()
    }
}
