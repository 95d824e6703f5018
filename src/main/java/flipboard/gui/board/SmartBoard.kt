/*
 * Renames a magazine through a dialog holding an edit field prefilled with the section's title.
 */
package flipboard.gui.board

import android.support.v7.app.AlertDialog
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.UserActions

/** Renames a magazine. */
object SmartBoard {
    fun edit(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val title = EditText(activity).apply { setText(section.title()) }
        // Done sends the field's text as the new value of the magazine's title field; the block
        // given to UserActions.request then writes that text into section.tocSection.
        AlertDialog.Builder(activity).setView(title).setPositiveButton(R.string.section_done) { _, _ ->
            UserActions.request(activity, FlipboardManager.instance.flapClient.network
                    .editMagazine(section.feed.remoteid, listOf("title"), listOf(title.text.toString()))) { section.tocSection.title = title.text.toString() }
        }.show()
    }
}
