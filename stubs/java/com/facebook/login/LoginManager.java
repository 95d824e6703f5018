package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (the SDK needs the Facebook app, absent here). The
 * login "activity" started is only an intent holding the account the stand-in picks
 * ({@link #accountEmail}); a RESULT_OK result carrying it gives the token "signin:facebook:&lt;email&gt;",
 * which the local server (stubs/) accepts in loginWithToken for the signed-in user.
 */
public class LoginManager {

    /** The request code of the login activity. */
    public static final int REQUEST_CODE = 64206;
    static final String EXTRA_EMAIL = "email";

    /** The account the stand-in signs in with (a user of stubs/seed.json). */
    public static String accountEmail = "alice@example.com";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
                if (resultCode != Activity.RESULT_OK || email == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken("signin:facebook:" + email, email);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private Intent loginIntent() {
        return new Intent("com.facebook.LOGIN").putExtra(EXTRA_EMAIL, accountEmail);
    }
}
