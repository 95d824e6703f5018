package flipboard.service;

import android.app.Activity;

/** Remembers the screen the user last entered, for crash reports. */
public class SessionTracker {

    public static void onActivityResumed(Activity activity) {
        FlipboardManager.instance.crashInfo.lastEnteredScreen = activity.getClass().getSimpleName();
    }
}
