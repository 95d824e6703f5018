package flipboard.gui.dialog;

/** Hears the confirm button of a {@link ConfirmDialog}. */
public interface ConfirmListener {
    void onConfirm();
}
