/*
 * Shows three radio choices for the preference key item_density_ followed by the sid extra. It
 * checks the choice whose value equals the stored string, and writes the new value as soon as a
 * button is tapped.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import flipboard.service.FlipboardManager

/** Item prominence of one section (extra "sid"): default, more or fewer items per page. */
class SettingsDensityActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = "item_density_" + intent.getStringExtra("sid")
        val prefs = FlipboardManager.getPreferences()
        setContentView(RadioGroup(this).apply {
            // Default writes null, which removes the key, and a missing key reads as null, so
            // Default is checked when nothing was chosen.
            for ((value, label) in listOf(null to "Default", "more" to "More items", "fewer" to "Fewer items")) {
                addView(RadioButton(context).apply {
                    text = label
                    isChecked = prefs.getString(key, null) == value
                    setOnClickListener { prefs.edit().putString(key, value).apply() }
                })
            }
        })
    }
}
