/*
 * Receives one login outcome: a received token, a failure with title, message and action texts, or
 * an abort with error info.
 */
package flipboard.service.login;

import flipboard.util.login.LoginErrorInfo;

public interface LoginCallback {
    void onTokenReceived(String displayName, String token, String secret, String extra);

    void onLoginFailed(String errorMessageTitle, String errorMessage, String errorMessageAction);

    void onLoginAborted(LoginErrorInfo errorInfo);
}
