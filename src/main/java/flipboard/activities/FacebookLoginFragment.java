/*
 * Runs Facebook's login and turns its access token into a service login for the hosting
 * ServiceLoginActivity. onCreate registers result callbacks on a CallbackManager, and
 * onActivityResult feeds the Facebook activity's result back into that manager, which is what
 * fires them. On success the token is sent to loginServiceWithToken on an IO thread, and the reply
 * is handled on the main thread. A successful UserInfo goes to the activity's onLoginSuccess;
 * every other outcome ends in the generic error dialog. A cancel shows a message and finishes; a
 * Facebook error shows its own message.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import flipboard.app.R;
import flipboard.gui.DialogUtil;
import flipboard.model.UserInfo;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceUtil;
import flipboard.toolbox.observer.ObserverCallback;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Facebook sign-in through the Facebook app for ServiceLoginActivity: its token adds the service to the user. */
public class FacebookLoginFragment extends Fragment {
    public enum Action {
        ADD_TO_EXISTING_ACCOUNT
    }

    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ServiceLoginActivity, or this cast throws.
        final ServiceLoginActivity activity = (ServiceLoginActivity) getActivity();
        // When the argument is missing, the activity opens the section after success (default
        // true).
        activity.viewSectionAfterSuccess = getArguments().getBoolean("startSectionAfterSuccess", true);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                addService(activity, result.getAccessToken().getToken());
            }

            public void onCancel() {
                DialogUtil.showMessage(activity, getString(R.string.google_sign_in_error_aborted));
                activity.finish();
            }

            public void onError(FacebookException error) {
                ServiceUtil.showErrorDialog(activity, getString(R.string.generic_login_err_title), error.getMessage(), true);
            }
        });
        // Login starts by itself only on first creation, not after a state restore. It also needs
        // openNewSessionOnCreate and the ADD_TO_EXISTING_ACCOUNT action.
        if (savedInstanceState == null && getArguments().getBoolean("openNewSessionOnCreate")
                && getArguments().getSerializable("fragmentAction") == Action.ADD_TO_EXISTING_ACCOUNT) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, none of the registered FacebookCallback methods would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void addService(final ServiceLoginActivity activity, String token) {
        FlipboardManager.getInstance().getApi().getService().loginServiceWithToken("facebook", token, null)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverCallback<UserInfo>() {
                    public void onNext(UserInfo info) {
                        if (info.success) {
                            activity.onLoginSuccess(info.get());
                        } else {
                            // A reply with success false goes through the same onError, so the
                            // user sees the generic message rather than errormessage.
                            onError(new RuntimeException(info.errormessage));
                        }
                    }

                    public void onError(Throwable e) {
                        ServiceUtil.showErrorDialog(activity, activity.getString(R.string.generic_login_err_title), activity.getString(R.string.generic_login_err_msg), true);
                    }
                });
    }
}
