package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import flipboard.activities.FlipboardActivity;

/** A title, a message and up to two buttons; the button pressed is reported to the listener. */
public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_RES = "title_res";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES = "message_res";
    private static final String ARG_POSITIVE_RES = "positive_res";
    private static final String ARG_NEGATIVE_RES = "negative_res";

    private DialogListener listener;

    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    public void setTitle(String title) {
        args().putString(ARG_TITLE, title);
    }

    public void setTitle(int titleRes) {
        setTitleRes(titleRes);
    }

    public void setTitleRes(int titleRes) {
        args().putInt(ARG_TITLE_RES, titleRes);
    }

    public void setMessage(String message) {
        args().putString(ARG_MESSAGE, message);
    }

    public void setMessage(int messageRes) {
        args().putInt(ARG_MESSAGE_RES, messageRes);
    }

    public void setPositiveButtonRes(int textRes) {
        args().putInt(ARG_POSITIVE_RES, textRes);
    }

    public void setNegativeButtonRes(int textRes) {
        args().putInt(ARG_NEGATIVE_RES, textRes);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /** Shows the dialog unless the activity has already saved its state. */
    public void show(FlipboardActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            show(fm, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = args();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.getInt(ARG_TITLE_RES) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE_RES));
        } else if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (args.getInt(ARG_MESSAGE_RES) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE_RES));
        } else if (args.getString(ARG_MESSAGE) != null) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        int positive = args.getInt(ARG_POSITIVE_RES, android.R.string.ok);
        builder.setPositiveButton(positive != 0 ? positive : android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositiveButtonClicked();
                }
            }
        });
        int negative = args.getInt(ARG_NEGATIVE_RES);
        if (negative != 0) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeButtonClicked();
                    }
                }
            });
        }
        return builder.create();
    }
}
