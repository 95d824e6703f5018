package flipboard.service;

import java.util.Map;

/** Outcome of a social action (share, like, compose) sent to the server. */
public interface ShareCallback {
    void onSuccess(Map<String, Object> result);

    void onFailure(String message);

    /** The server asks the user to sign in to {@code service} again. */
    void onRelogin(String service, String message);
}
