package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment

/** Tells the user they already have a board for the topic they picked. */
object DuplicateBoardDialog {
    @JvmStatic
    fun show(activity: FlipboardActivity, title: String) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(R.string.duplicate_board_title)
        dialog.setMessage(activity.getString(R.string.duplicate_board_message_format, title))
        dialog.setPositiveButtonRes(R.string.ok_button)
        dialog.show(activity, "duplicate_board")
    }
}
