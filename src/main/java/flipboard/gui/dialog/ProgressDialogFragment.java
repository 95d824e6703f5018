package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import flipboard.activities.FlipboardActivity;

/** An indeterminate spinner with a message. */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE_RES = "message_res";
    private static final String ARG_MESSAGE = "message";

    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    public void setMessage(int messageRes) {
        args().putInt(ARG_MESSAGE_RES, messageRes);
    }

    public void setMessage(String message) {
        args().putString(ARG_MESSAGE, message);
    }

    public void show(FlipboardActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            show(fm, tag);
        }
    }

    /** Dismisses, also after the activity saved its state. */
    @Override
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.isStateSaved()) {
            dismissAllowingStateLoss();
        } else {
            super.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        Bundle args = args();
        if (args.getInt(ARG_MESSAGE_RES) != 0) {
            dialog.setMessage(getString(args.getInt(ARG_MESSAGE_RES)));
        } else if (args.getString(ARG_MESSAGE) != null) {
            dialog.setMessage(args.getString(ARG_MESSAGE));
        }
        return dialog;
    }
}
