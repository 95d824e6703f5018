package flipboard.util;

import android.view.View;

/**
 * Helpers around the user's views and sync.
 */
public class UserSyncHelper {

    /** Gives a view a hardware layer while it is shown in an active section, none otherwise. */
    public static void setHardwareLayer(View view, boolean enabled) {
        if (view != null) {
            view.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Reads the signed-in user's state again from the server (e.g. after an outside service was
     * added), when userId is still the signed-in user and no sync is running or force is set.
     */
    public static void syncAccount(String userId, long syncToken, String service, boolean force) {
        flipboard.service.User user = flipboard.service.FlipboardManager.getInstance().getUser();
        if (userId != null && userId.equals(user.userId) && (force || !user.isSyncing())) {
            Log2.create("usersync").debug("sync after %s (token %s)", service, syncToken);
            user.sync(null);
        }
    }

    /** A header value OkHttp accepts: characters outside printable ASCII (and tab) become '?'. */
    public static String sanitizeHeader(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            sb.append((c == '\t' || (c >= 0x20 && c < 0x7f)) ? c : '?');
        }
        return sb.toString();
    }
}
