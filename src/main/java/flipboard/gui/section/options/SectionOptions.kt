package flipboard.gui.section.options

import android.app.Activity
import flipboard.app.R
import flipboard.gui.ActionSheet
import flipboard.io.SectionFavorites
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The options a section offers in an action sheet: add it to or remove it from the favorites. */
object SectionOptions {

    @JvmStatic
    fun addItems(sheet: ActionSheet, activity: Activity?, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String, inSection: Boolean) {
        if (section in SectionFavorites) {
            sheet.addOption(R.string.remove_from_favorites) { SectionFavorites.removeFavorites(listOf(section), navFrom).subscribe({}, {}) }
        } else {
            sheet.addOption(R.string.add_to_favorites) { SectionFavorites.addFavorite2(section, navFrom).subscribe({}, {}) }
        }
    }
}
