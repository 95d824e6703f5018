package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** Hears ConfirmDialog's confirm button. */
public interface ConfirmDialogListener {
    void onConfirm(DialogFragment sender);
}
