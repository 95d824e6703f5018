package flipboard.gui.board

import android.app.Activity
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.create_magazine.CreateMagazineActivity
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SectionNavigator

object BoardActions {
    /** Request code of the creation screen; its result carries the create_magazine RESULT_KEY_* extras. */
    const val REQUEST_CREATE_MAGAZINE = 1338

    /** Opens the screen that creates a custom magazine; [addToHome] also puts it into the carousel. */
    @JvmStatic
    fun openBoardCreation(activity: Activity, addToHome: Boolean, navFrom: String) {
        val intent = Intent(activity, CreateMagazineActivity::class.java)
                .putExtra(CreateMagazineActivity.EXTRA_ADD_TO_HOME, addToHome)
                .putExtra(CreateMagazineActivity.EXTRA_NAV_FROM, navFrom)
        activity.startActivityForResult(intent, REQUEST_CREATE_MAGAZINE)
    }

    @JvmStatic
    fun logBoardCreated(type: String, topicCount: Int, navFrom: String, tocSection: TocSection) {
        UsageEvent.create("create_board", UsageEvent.EventCategory.section.name)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.number_items, topicCount)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, tocSection.remoteid)
                .submit()
    }

    /** Opens one of the user's magazines as a section. */
    @JvmStatic
    fun openMagazine(magazine: TocSection, activity: Activity, navFrom: String) {
        SectionNavigator.open(activity as FlipboardActivity, Section(magazine), navFrom)
    }
}
