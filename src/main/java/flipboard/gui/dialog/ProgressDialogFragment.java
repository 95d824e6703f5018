/*
 * Shows an indeterminate ProgressDialog with an optional message resource, and dismisses it even
 * after the host's state is saved.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;

/** A spinner with a message. */
public class ProgressDialogFragment extends DialogFragment {
    private int messageRes;

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void show(FlipboardActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public void dismiss() {
        // Dismissing after onSaveInstanceState would otherwise throw; here the dismissal is left
        // out of the saved state instead.
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        // Zero leaves the dialog without a message.
        if (messageRes != 0) {
            dialog.setMessage(getString(messageRes));
        }
        return dialog;
    }
}
