package flipboard.gui.dialog;

/** Hears ConfirmDialog's confirm button. */
public interface ConfirmListener {
    void onConfirm();
}
