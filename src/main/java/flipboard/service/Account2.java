package flipboard.service;

/** The signed-in account as the request builders see it: its id. */
public abstract class Account2 {
    public String userId = User.ANONYMOUS_UID;

    public abstract boolean isAnonymous();
}
