package flipboard.util;

import android.app.Activity;

import com.helpshift.support.Support;

/** Opens the help desk's FAQ screens. */
public class HelpshiftHelper {
    public static void showHelp(Activity activity) {
        Support.showFAQs(activity);
    }
}
