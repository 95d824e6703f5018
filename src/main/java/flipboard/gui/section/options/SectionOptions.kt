package flipboard.gui.section.options

import android.app.Activity
import android.widget.Toast
import flipboard.app.R
import flipboard.gui.ActionSheet
import flipboard.io.SectionFavorites
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.toolbox.usage.UsageEvent

/**
 * The options a section offers in an action sheet.
 */
object SectionOptions {

    /**
     * Adds "add to favorites" or "remove from favorites" for [section]; [navFrom] is recorded as where the change came from.
     */
    @JvmStatic
    fun addItems(sheet: ActionSheet, activity: Activity?, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String, inSection: Boolean) {
        if (section in SectionFavorites) {
            sheet.addOption(R.string.remove_from_favorites) {
                RxUtil.observeOnMain(SectionFavorites.removeFavorites(listOf(section), navFrom))
                        .subscribe({ done(activity, R.string.removed_from_favorites) }, { done(activity, R.string.favorites_failed) })
            }
        } else {
            sheet.addOption(R.string.add_to_favorites) {
                RxUtil.observeOnMain(SectionFavorites.addFavorite2(section, navFrom))
                        .subscribe({ done(activity, R.string.added_to_favorites) }, { done(activity, R.string.favorites_failed) })
            }
        }
    }

    private fun done(activity: Activity?, message: Int) {
        if (activity != null) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
