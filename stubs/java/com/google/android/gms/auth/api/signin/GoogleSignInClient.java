package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Stand-in for Google sign-in's client (see GoogleSignIn in this folder). */
public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /**
     * The intent to start for a result. There is no account picker here: the intent already holds the
     * account the stand-in picks ({@link GoogleSignIn#accountEmail}); a result carrying it signs in.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.accountEmail);
    }

    public void signOut() {
    }
}
