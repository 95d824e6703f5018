package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import flipboard.app.R;

/** Asks to confirm an action: a confirm and a cancel button; confirm reaches {@link #listener}. */
public class ConfirmDialog extends DialogFragment {
    public String title;
    public String message;
    public ConfirmDialogListener listener;
    private int titleRes;
    private int confirmTextRes = android.R.string.ok;
    private int cancelTextRes = R.string.ui_cancel_button;

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmButtonText(int textRes) {
        confirmTextRes = textRes;
    }

    public void setPositiveButton(int textRes) {
        setConfirmButtonText(textRes);
    }

    public void setCancelButtonText(int textRes) {
        cancelTextRes = textRes;
    }

    public void setNegativeButton(int textRes) {
        setCancelButtonText(textRes);
    }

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
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        } else if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(confirmTextRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(ConfirmDialog.this);
                }
            }
        });
        builder.setNegativeButton(cancelTextRes, null);
        return builder.create();
    }
}
