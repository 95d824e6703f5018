package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** Hears the confirm button of a {@link ConfirmDialog}, with the dialog that sent it. */
public interface ConfirmDialogListener {
    void onConfirm(DialogFragment sender);
}
