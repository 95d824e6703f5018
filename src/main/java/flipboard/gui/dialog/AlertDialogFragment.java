/*
 * A DialogFragment that builds an AlertDialog from stored values and routes both of its buttons to
 * one DialogListener. The setters only store fields, and onCreateDialog reads them when the dialog
 * is created, so they take effect only if called before that.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import flipboard.activities.FlipboardActivity;

/** Title, message and up to two buttons; the button pressed goes to the listener. */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private int titleRes;
    private int messageRes;
    private String message;
    /**
     * The positive button always appears, as OK unless changed.
     */
    private int positiveRes = android.R.string.ok;
    /**
     * Zero means no negative button.
     */
    private int negativeRes;
    private DialogListener listener;

    /**
     * Same effect as setTitleRes.
     */
    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setPositiveButtonRes(int textRes) {
        positiveRes = textRes;
    }

    public void setNegativeButtonRes(int textRes) {
        negativeRes = textRes;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void show(FlipboardActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setPositiveButton(positiveRes, this);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        // A nonzero messageRes wins over the message string; with neither set, the message is
        // null.
        builder.setMessage(messageRes != 0 ? getString(messageRes) : message);
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a listener, a press only closes the dialog.
        if (listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onPositiveButtonClicked();
        } else {
            listener.onNegativeButtonClicked();
        }
    }
}
