package flipboard.activities

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * Item prominence of one section (extra "sid"): default, more or fewer items per page.
 */
class SettingsDensityActivity : FlipboardActivity() {
    lateinit var choices: RadioGroup
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("sid")
        if (sectionId == null) {
            finish()
            return
        }
        val key = "item_density_" + sectionId
        val prefs = FlipboardManager.getPreferences()
        val current = prefs.getString(key, null)
        choices = RadioGroup(this)
        val title = TextView(this)
        title.setText(R.string.section_density_title)
        choices.addView(title)
        for ((value, label) in listOf(null to R.string.section_density_default,
                "more" to R.string.section_density_more, "fewer" to R.string.section_density_fewer)) {
            val button = RadioButton(this)
            button.setText(label)
            button.tag = value
            button.isChecked = value == current
            button.setOnClickListener {
                if (value == null) {
                    prefs.edit().remove(key).apply()
                } else {
                    prefs.edit().putString(key, value).apply()
                }
            }
            choices.addView(button)
        }
        setContentView(choices)
    }
}
