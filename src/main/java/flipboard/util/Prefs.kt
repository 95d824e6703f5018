/*
 * Ints in the app's shared preferences: onboarding state is 0 until stored; putInt applies
 * asynchronously.
 */
package flipboard.util

import flipboard.service.FlipboardManager

object Prefs {
    @JvmStatic
    fun getOnboardingState() = FlipboardManager.instance.sharedPreferences.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 0)

    @JvmStatic
    fun putInt(key: String, value: Int) = FlipboardManager.instance.sharedPreferences.edit().putInt(key, value).apply()
}
