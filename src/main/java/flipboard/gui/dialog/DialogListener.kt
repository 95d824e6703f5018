/*
 * Button callbacks for AlertDialogFragment; handling negative is optional.
 */
package flipboard.gui.dialog

interface DialogListener {
    fun onPositiveButtonClicked()

    fun onNegativeButtonClicked() {}
}
