/*
 * Receives the outcome of a share: a result map, a failure message, or a relogin for a service.
 */
package flipboard.service;

import java.util.Map;

public interface ShareCallback {
    void onSuccess(Map<String, Object> result);

    void onFailure(String message);

    void onRelogin(String service, String message);
}
