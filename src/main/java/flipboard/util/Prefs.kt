package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Reads and writes the app's preferences.
 */
object Prefs {
    const val PREF_KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    @JvmStatic
    fun getOnboardingState(): Int = FlipboardManager.instance.sharedPreferences.getInt(PREF_KEY_ONBOARDING_STATE, 0)

    @JvmStatic
    fun putInt(key: String, value: Int) {
        FlipboardManager.instance.sharedPreferences.edit().putInt(key, value).apply()
    }
}
