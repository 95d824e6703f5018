/*
 * A DialogFragment whose AlertDialog has a confirm and a cancel button. Only confirm reaches code,
 * through the public listener field, which setListener can fill from a plain ConfirmListener.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import flipboard.app.R;

/** Confirm and cancel buttons; confirm reaches {@link #listener}. */
public class ConfirmDialog extends DialogFragment {
    public String title;
    public String message;
    public ConfirmDialogListener listener;
    private int titleRes;
    /**
     * The buttons default to OK and the app's cancel text.
     */
    private int confirmRes = android.R.string.ok;
    private int cancelRes = R.string.ui_cancel_button;

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmButtonText(int textRes) {
        confirmRes = textRes;
    }

    /**
     * Same as setConfirmButtonText; setNegativeButton likewise matches setCancelButtonText.
     */
    public void setPositiveButton(int textRes) {
        confirmRes = textRes;
    }

    public void setCancelButtonText(int textRes) {
        cancelRes = textRes;
    }

    public void setNegativeButton(int textRes) {
        cancelRes = textRes;
    }

    /**
     * Replaces any earlier listener with a wrapper that drops the sender and calls
     * confirmListener.
     */
    public void setListener(final ConfirmListener confirmListener) {
        listener = new ConfirmDialogListener() {
            @Override
            public void onConfirm(DialogFragment sender) {
                confirmListener.onConfirm();
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A nonzero titleRes wins over the title string. Cancel gets no click listener, so it only
        // closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(titleRes != 0 ? getString(titleRes) : title)
                .setMessage(message)
                .setPositiveButton(confirmRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener may be null, and then confirm also only closes the dialog.
                        if (listener != null) {
                            listener.onConfirm(ConfirmDialog.this);
                        }
                    }
                })
                .setNegativeButton(cancelRes, null)
                .create();
    }
}
