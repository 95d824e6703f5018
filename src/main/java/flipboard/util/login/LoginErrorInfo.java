package flipboard.util.login;

/** Why an outside sign-in ended without a token. */
public class LoginErrorInfo {
    public final String message;

    public LoginErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoginErrorInfo{" + message + "}";
    }
}
