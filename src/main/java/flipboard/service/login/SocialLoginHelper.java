/*
 * Runs Google sign-in for either login type. start launches the sign-in activity under a request
 * code, and the host activity must pass its results to onActivityResult. Each matching result ends
 * in exactly one callback: the ID token on success, onLoginAborted on cancel, and onLoginFailed
 * otherwise.
 */
package flipboard.service.login;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.util.login.LoginErrorInfo;

/** Google sign-in (for Google and YouTube): hands the account's token, or why there is none, to the callback. */
public class SocialLoginHelper {
    public enum LoginType {
        GooglePlus, YouTube
    }

    private final LoginType loginType;
    private final int requestCode;
    private final LoginCallback callback;

    public SocialLoginHelper(Activity activity, LoginType loginType, int requestCode, LoginCallback callback) {
        this.loginType = loginType;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public void start(Activity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestIdToken(FlipboardManager.getInstance().getClientId()).build();
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), requestCode);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left alone.
        if (requestCode != this.requestCode) return;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // No secret is passed, and the extra carries the login type's name.
            callback.onTokenReceived(account.getDisplayName(), account.getIdToken(), null, loginType.name());
        } catch (ApiException e) {
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                callback.onLoginAborted(new LoginErrorInfo(e.getMessage()));
            } else {
                // The failure text includes the numeric status code.
                callback.onLoginFailed(activity.getString(R.string.generic_login_err_title), activity.getString(R.string.google_sign_in_error_failed, e.getStatusCode()), null);
            }
        }
    }
}
