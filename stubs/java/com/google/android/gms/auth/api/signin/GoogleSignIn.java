package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in (Play services auth), which needs the Play services app absent here.
 * The account picked is {@link #accountEmail}; its id token is "signin:google:&lt;email&gt;", which the
 * local server (stubs/) accepts in loginWithToken for the signed-in user.
 */
public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_EMAIL = "email";

    /** The account the stand-in signs in with (a user of stubs/seed.json). */
    public static String accountEmail = "alice@example.com";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Reads the sign-in result; no data or no account in it is a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        return new Task<>(new GoogleSignInAccount(email, email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')), "signin:google:" + email), null);
    }
}
