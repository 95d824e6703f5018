/*
 * Opens Helpshift's FAQ screen over the given activity.
 */
package flipboard.util;

import android.app.Activity;

public class HelpshiftHelper {
    public static void showHelp(Activity activity) {
        com.helpshift.support.Support.showFAQs(activity);
    }
}
