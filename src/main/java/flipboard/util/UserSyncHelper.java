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

    /** Reads the signed-in user's state again (e.g. after a service was added) unless a sync is running. */
    public static void syncAccount(String userId, long syncToken, String service, boolean force) {
        flipboard.service.User user = flipboard.service.FlipboardManager.getInstance().getUser();
        if (userId != null && userId.equals(user.userId) && (force || !user.isSyncing())) {
            user.sync(null);
        }
    }

    /** A header value OkHttp accepts: characters outside printable ASCII become '?'. */
    public static String sanitizeHeader(String value) {
        return value.replaceAll("[^\\t\\x20-\\x7e]", "?");
    }
}
