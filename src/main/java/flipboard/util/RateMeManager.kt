package flipboard.util

import flipboard.service.FlipboardManager

/** Asks for a rating after enough flips, once per app version and at most once a month. */
object RateMeManager {
    const val PREF_LAST_SHOWN_VERSION = "rate_me_last_shown_version"
    const val PREF_LAST_SHOWN_TIME = "rate_me_last_shown_time"
    const val PREF_FLIP_COUNT = "rate_me_flip_count"
    private val prefs get() = FlipboardManager.instance.sharedPreferences

    fun recordFlip() = prefs.edit().putInt(PREF_FLIP_COUNT, prefs.getInt(PREF_FLIP_COUNT, 0) + 1).apply()

    fun shouldShowRateMe() = prefs.getInt(PREF_FLIP_COUNT, 0) >= 50 && prefs.getInt(PREF_LAST_SHOWN_VERSION, -1) != FlipboardManager.instance.versionCode
            && System.currentTimeMillis() - prefs.getLong(PREF_LAST_SHOWN_TIME, 0) > 30 * 86400_000L
}
