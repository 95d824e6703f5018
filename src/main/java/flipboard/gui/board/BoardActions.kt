/*
 * Offers three entry points for boards. It starts magazine creation for a result, logs a
 * create_board usage event, and opens a magazine through SectionNavigator.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Intent
import flipboard.create_magazine.CreateMagazineActivity
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SectionNavigator

object BoardActions {
    /** Opens magazine creation for result 1338 (create_magazine RESULT_KEY_* extras). */
    fun openBoardCreation(activity: Activity, addToHome: Boolean, navFrom: String) {
        // The calling activity's onActivityResult must match request code 1338 to read the
        // outcome.
        activity.startActivityForResult(Intent(activity, CreateMagazineActivity::class.java)
                .putExtra("add_to_home", addToHome).putExtra("nav_from", navFrom), 1338)
    }

    fun logBoardCreated(type: String, topicCount: Int, navFrom: String, tocSection: TocSection) {
        // Sends one event in the section category carrying the board type, topic count, origin and
        // the new board's remote id.
        UsageEvent.create("create_board", UsageEvent.EventCategory.section.name)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.number_items, topicCount)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, tocSection.remoteid)
                .submit()
    }

    /**
     * Wraps the TocSection in a new Section before navigating.
     */
    fun openMagazine(magazine: TocSection, activity: Activity, navFrom: String) = SectionNavigator.open(activity, Section(magazine), navFrom)
}
