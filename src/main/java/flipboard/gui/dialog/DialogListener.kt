package flipboard.gui.dialog

/** Hears which button of an [AlertDialogFragment] was pressed. */
interface DialogListener {
    fun onPositiveButtonClicked()

    fun onNegativeButtonClicked() {}
}
