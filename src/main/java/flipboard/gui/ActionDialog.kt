/*
 * Wraps an AlertDialog built from an activity, a title and a message. The two create overloads
 * take either plain strings or resource ids. Buttons are added before show, and each button
 * dismisses the dialog before running its action, which defaults to doing nothing.
 */
package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

/** A prompt whose buttons dismiss it, then run their action. */
class ActionDialog private constructor(private val activity: Activity, title: CharSequence, message: CharSequence, cancelable: Boolean) {
    /**
     * create passes false unless told otherwise, so by default the back key doesn't close the
     * dialog.
     */
    val dialog: Dialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable).create()

    fun setPositiveButton(textRes: Int, action: () -> Unit = {}) = setButton(DialogInterface.BUTTON_POSITIVE, textRes, action)

    fun setNegativeButton(textRes: Int, action: () -> Unit = {}) = setButton(DialogInterface.BUTTON_NEGATIVE, textRes, action)

    /**
     * The cast holds because dialog is always built by AlertDialog.Builder.
     */
    private fun setButton(which: Int, textRes: Int, action: () -> Unit) {
        (dialog as AlertDialog).setButton(which, activity.getString(textRes)) { d, _ ->
            d.dismiss()
            // The dialog is already gone by the time the action runs.
            action()
        }
    }

    fun show() = dialog.show()

    companion object {
        fun create(activity: Activity, title: String, message: String, cancelable: Boolean = false) = ActionDialog(activity, title, message, cancelable)

        fun create(activity: Activity, titleRes: Int, messageRes: Int, cancelable: Boolean = false) =
                ActionDialog(activity, activity.getText(titleRes), activity.getText(messageRes), cancelable)
    }
}
