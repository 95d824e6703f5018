package flipboard.gui.board

import android.support.v7.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SectionNavigator

/**
 * The content guide of a section: the sections the server relates to it, by kind of section, in a
 * list; a tap opens one.
 */
object ContentGuides {

    @JvmStatic
    fun showBoardGuide(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) =
            show(activity, section, section.getTitle(), navFrom)

    @JvmStatic
    fun showMagazineGuide(activity: FlipboardActivity, section: Section, navFrom: String) =
            show(activity, section, section.getTitle(), navFrom)

    /** A board of the user: the guide of the user's own copy of it when there is one. */
    @JvmStatic
    fun showUserBoardGuide(activity: FlipboardActivity, section: Section, board: Section?, navFrom: String) =
            show(activity, board ?: section, section.getTitle(), navFrom)

    @JvmStatic
    fun showHeaderGuide(activity: FlipboardActivity, section: Section, navFrom: String) =
            show(activity, section, section.getTitle(), navFrom)

    @JvmStatic
    fun showProfileGuide(activity: FlipboardActivity, section: Section, navFrom: String) =
            show(activity, section, section.getTitle(), navFrom)

    @JvmStatic
    fun showTopicGuide(activity: FlipboardActivity, section: Section, navFrom: String) =
            show(activity, section, section.getTitle(), navFrom)

    private fun show(activity: FlipboardActivity, section: Section, title: String, navFrom: String) {
        FlipboardManager.instance.flapClient.getContentGuide(section.feed.remoteid)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ guide ->
                    val sections = guide.groups.orEmpty().flatMap { it.sections.orEmpty() }
                    val dialog = AlertDialog.Builder(activity).setTitle(title)
                    if (sections.isEmpty()) {
                        dialog.setMessage(R.string.content_guide_empty)
                    } else {
                        dialog.setItems(sections.map { it.title }.toTypedArray()) { _, which ->
                            SectionNavigator.open(activity, Section(sections[which]), navFrom)
                        }
                    }
                    dialog.show()
                }, { FLToast.show(activity, activity.getString(R.string.section_request_failed)) })
    }
}
