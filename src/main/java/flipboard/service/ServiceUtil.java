/*
 * Shows and dismisses dialogs on the activity's UI thread. Progress dialogs are kept per activity
 * and per tag: showProgress does nothing while that tag's dialog is showing, and hideProgress
 * dismisses only that tag's dialog. The activity map is weak, so the entry of an activity that has
 * been garbage-collected goes away without a hide call.
 */
package flipboard.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Progress (one per activity and tag) and error dialogs of the login screens. */
public class ServiceUtil {
    /**
     * Inner maps are written only inside the UI-thread runnables below.
     */
    private static final Map<Activity, Map<String, Dialog>> progress = new WeakHashMap<>();

    public static void showLoading(Activity activity) {
        showProgress(activity, "loading");
    }

    public static void showProgress(final Activity activity, final String tag) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A finishing activity gets no dialog. A tag whose earlier dialog is no longer
                // showing gets a new dialog in its place.
                if (!activity.isFinishing() && !isProgressShowing(activity, tag)) {
                    ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(flipboard.app.R.string.login_progress_message), true);
                    if (!progress.containsKey(activity)) progress.put(activity, new HashMap<String, Dialog>());
                    progress.get(activity).put(tag, dialog);
                }
            }
        });
    }

    public static boolean isProgressShowing(Activity activity, String tag) {
        Dialog dialog = progress.containsKey(activity) ? progress.get(activity).get(tag) : null;
        return dialog != null && dialog.isShowing();
    }

    public static void hideProgress(final Activity activity, final String tag) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is removed before it is dismissed, so a later showProgress for the
                // same tag builds a new one. An unknown tag or activity does nothing.
                Dialog dialog = progress.containsKey(activity) ? progress.get(activity).remove(tag) : null;
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /** With finishOnDismiss, closing the dialog closes the activity too. */
    public static void showErrorDialog(final Activity activity, final String title, final String message, final boolean finishOnDismiss) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A finishing activity gets no error dialog, so finishOnDismiss cannot fire
                // either.
                if (activity.isFinishing()) return;
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface d) {
                                if (finishOnDismiss) activity.finish();
                            }
                        }).show();
            }
        });
    }
}
