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

/**
 * Facebook sign-in through the Facebook app, for {@link ServiceLoginActivity}: the token it hands
 * back adds the Facebook service to the user's account, then the activity completes the login.
 */
public class FacebookLoginFragment extends Fragment {
    public enum Action {
        ADD_TO_EXISTING_ACCOUNT
    }

    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        ((ServiceLoginActivity) getActivity()).viewSectionAfterSuccess = args.getBoolean("startSectionAfterSuccess", true);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                addService(result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                DialogUtil.showMessage(getActivity(), getString(R.string.facebook_sign_in_cancelled));
                getActivity().finish();
            }

            @Override
            public void onError(FacebookException error) {
                ServiceUtil.showErrorDialog(getActivity(), getString(R.string.generic_login_err_title), error.getMessage(), true);
            }
        });
        if (savedInstanceState == null && args.getBoolean("openNewSessionOnCreate", false)
                && args.getSerializable("fragmentAction") == Action.ADD_TO_EXISTING_ACCOUNT) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    void addService(String token) {
        FlipboardManager.getInstance().getApi().getService().loginServiceWithToken("facebook", token, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverCallback<UserInfo>() {
                    @Override
                    public void onNext(UserInfo userInfo) {
                        ServiceLoginActivity activity = (ServiceLoginActivity) getActivity();
                        if (activity == null) {
                            return;
                        }
                        if (userInfo.success) {
                            activity.onLoginSuccess(userInfo.get());
                        } else {
                            String message = userInfo.errormessage != null ? userInfo.errormessage : getString(R.string.generic_login_err_msg);
                            ServiceUtil.showErrorDialog(activity, getString(R.string.generic_login_err_title), message, true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getActivity() != null) {
                            ServiceUtil.showErrorDialog(getActivity(), getString(R.string.generic_login_err_title), getString(R.string.generic_login_err_msg), true);
                        }
                    }
                });
    }
}
