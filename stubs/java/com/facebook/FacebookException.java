package com.facebook;

/** Stand-in for the Facebook SDK's error type (see com.facebook.login.LoginManager here). */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
