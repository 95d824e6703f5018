package flipboard.gui.board

import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ToastUtil

/**
 * Editing a magazine: its title and description.
 */
object SmartBoard {

    @JvmStatic
    fun edit(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val form = LinearLayout(activity)
        form.orientation = LinearLayout.VERTICAL
        val title = EditText(activity)
        title.setHint(R.string.smart_board_title_hint)
        title.setText(section.title())
        val description = EditText(activity)
        description.setHint(R.string.smart_board_description_hint)
        form.addView(title)
        form.addView(description)
        AlertDialog.Builder(activity)
                .setTitle(R.string.section_menu_edit_magazine)
                .setView(form)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.smart_board_save) { _, _ ->
                    val newTitle = title.text.toString()
                    FlipboardManager.instance.flapClient.network
                            .editMagazine(section.feed.remoteid, listOf("title", "description"), listOf(newTitle, description.text.toString()))
                            .subscribeOnIo()
                            .observeOnMain()
                            .subscribe({ result ->
                                if (result.success) {
                                    section.tocSection.title = newTitle
                                }
                                ToastUtil.show(activity.rootLayout, activity,
                                        if (result.success) R.string.smart_board_saved else R.string.section_request_failed, null)
                            }, { ToastUtil.show(activity.rootLayout, activity, R.string.section_request_failed, null) })
                }
                .show()
    }
}
