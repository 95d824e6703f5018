package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

/**
 * A prompt with a title, a message and up to two buttons. Each button dismisses the dialog and
 * then runs its action.
 */
class ActionDialog private constructor(private val activity: Activity, title: CharSequence, message: CharSequence, cancelable: Boolean) {

    private val alertDialog: AlertDialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .create()

    val dialog: Dialog
        get() = alertDialog

    fun setPositiveButton(textRes: Int, action: () -> Unit = {}) = setButton(DialogInterface.BUTTON_POSITIVE, textRes, action)

    fun setNegativeButton(textRes: Int, action: () -> Unit = {}) = setButton(DialogInterface.BUTTON_NEGATIVE, textRes, action)

    private fun setButton(which: Int, textRes: Int, action: () -> Unit) {
        alertDialog.setButton(which, activity.getString(textRes)) { d, _ ->
            d.dismiss()
            action()
        }
    }

    fun show() {
        if (!activity.isFinishing) alertDialog.show()
    }

    companion object {
        fun create(activity: Activity, title: String, message: String, cancelable: Boolean = false): ActionDialog =
                ActionDialog(activity, title, message, cancelable)

        fun create(activity: Activity, titleRes: Int, messageRes: Int, cancelable: Boolean = false): ActionDialog =
                ActionDialog(activity, activity.getText(titleRes), activity.getText(messageRes), cancelable)
    }
}
