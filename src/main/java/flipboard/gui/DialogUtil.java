package flipboard.gui;

import android.app.Activity;
import android.app.AlertDialog;

/** Plain message dialogs. */
public class DialogUtil {
    /** Shows the message with an OK button, unless the activity is finishing. */
    public static void showMessage(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
