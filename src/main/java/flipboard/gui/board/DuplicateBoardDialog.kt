/*
 * Shows a one-button fragment dialog whose message names the duplicated board's title, passing
 * "duplicate_board" along with the activity.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment

object DuplicateBoardDialog {
    fun show(activity: FlipboardActivity, title: String) {
        val dialog = AlertDialogFragment()
        dialog.setMessage(activity.getString(R.string.duplicate_board_format, title))
        dialog.setPositiveButtonRes(R.string.hint_flip_directions_dismiss)
        dialog.show(activity, "duplicate_board")
    }
}
