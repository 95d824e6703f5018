/*
 * Holds one message string, fixed when constructed.
 */
package flipboard.util.login;

public class LoginErrorInfo {
    public final String message;

    public LoginErrorInfo(String message) {
        this.message = message;
    }
}
