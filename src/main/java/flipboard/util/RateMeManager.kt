package flipboard.util

import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit

/**
 * Decides when to ask the user to rate the app: after enough flips, once per app version, and not
 * again within a month.
 */
object RateMeManager {
    const val PREF_LAST_SHOWN_VERSION = "rate_me_last_shown_version"
    const val PREF_LAST_SHOWN_TIME = "rate_me_last_shown_time"
    const val PREF_FLIP_COUNT = "rate_me_flip_count"
    const val FLIPS_BEFORE_RATE_ME = 50
    private val MIN_INTERVAL = TimeUnit.DAYS.toMillis(30)

    @JvmStatic
    fun recordFlip() {
        val prefs = FlipboardManager.instance.sharedPreferences
        prefs.edit().putInt(PREF_FLIP_COUNT, prefs.getInt(PREF_FLIP_COUNT, 0) + 1).apply()
    }

    @JvmStatic
    fun shouldShowRateMe(): Boolean {
        val manager = FlipboardManager.instance
        val prefs = manager.sharedPreferences
        return prefs.getInt(PREF_FLIP_COUNT, 0) >= FLIPS_BEFORE_RATE_ME
                && prefs.getInt(PREF_LAST_SHOWN_VERSION, -1) != manager.versionCode
                && System.currentTimeMillis() - prefs.getLong(PREF_LAST_SHOWN_TIME, 0) > MIN_INTERVAL
    }
}
