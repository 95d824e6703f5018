/*
 * Each public entry point funnels into show. show loads the guide for the section's feed remote id
 * on an IO thread, flattens all groups' sections, and lists their titles in a main-thread dialog.
 * Picking a title opens that section through SectionNavigator with the caller's navFrom.
 */
package flipboard.gui.board

import android.support.v7.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SectionNavigator

/** A section's content guide (the sections the server relates to it) in a list; a tap opens one. */
object ContentGuides {
    fun showBoardGuide(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) = show(activity, section, navFrom)

    fun showMagazineGuide(activity: FlipboardActivity, section: Section, navFrom: String) = show(activity, section, navFrom)

    /**
     * A non-null board is shown in place of section.
     */
    fun showUserBoardGuide(activity: FlipboardActivity, section: Section, board: Section?, navFrom: String) = show(activity, board ?: section, navFrom)

    fun showHeaderGuide(activity: FlipboardActivity, section: Section, navFrom: String) = show(activity, section, navFrom)

    fun showProfileGuide(activity: FlipboardActivity, section: Section, navFrom: String) = show(activity, section, navFrom)

    fun showTopicGuide(activity: FlipboardActivity, section: Section, navFrom: String) = show(activity, section, navFrom)

    private fun show(activity: FlipboardActivity, section: Section, navFrom: String) {
        // On error the empty handler runs, and no dialog appears.
        FlipboardManager.instance.flapClient.getContentGuide(section.feed.remoteid).subscribeOnIo().observeOnMain().subscribe({ guide ->
            val sections = guide.groups.orEmpty().flatMap { it.sections.orEmpty() }
            // which indexes sections directly because the items come from the same list in the
            // same order. Unlike BoardPersonalizer, every group is kept here, not just "topics".
            AlertDialog.Builder(activity).setTitle(section.title()).setItems(sections.map { it.title }.toTypedArray()) { _, which ->
                SectionNavigator.open(activity, Section(sections[which]), navFrom)
            }.show()
        }, {})
    }
}
