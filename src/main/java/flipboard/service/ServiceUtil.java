package flipboard.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import flipboard.app.R;
import flipboard.gui.dialog.ProgressDialogFragment;

/** Progress and error dialogs of the service login screens; progress dialogs are kept by tag. */
public class ServiceUtil {
    public static final String TAG_LOADING = "loading";

    private static FragmentManager fragments(Activity activity) {
        return activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager() : null;
    }

    /** Shows the error; with finishOnDismiss the activity finishes once the dialog is closed. */
    public static void showErrorDialog(final Activity activity, String title, String message, final boolean finishOnDismiss) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishOnDismiss) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static void showLoading(Activity activity) {
        showProgress(activity, TAG_LOADING, R.string.ui_loading);
    }

    public static void showProgress(Activity activity, String tag) {
        showProgress(activity, tag, R.string.ui_please_wait);
    }

    private static void showProgress(Activity activity, String tag, int messageRes) {
        FragmentManager fm = fragments(activity);
        if (fm == null || fm.isStateSaved() || isProgressShowing(activity, tag)) {
            return;
        }
        ProgressDialogFragment progress = new ProgressDialogFragment();
        progress.setMessage(messageRes);
        progress.show(fm, tag);
        fm.executePendingTransactions();
    }

    public static boolean isProgressShowing(Activity activity, String tag) {
        FragmentManager fm = fragments(activity);
        return fm != null && fm.findFragmentByTag(tag) instanceof ProgressDialogFragment;
    }

    public static void hideProgress(Activity activity, String tag) {
        FragmentManager fm = fragments(activity);
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) fragment).dismiss();
        }
    }
}
