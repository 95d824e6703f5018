package flipboard.service;

/** The signed-in account as the request builders see it: its id. The one instance is the User. */
public abstract class Account2 {
    /** The server's id for the user, "0" while nobody is signed in. */
    public String userId = User.ANONYMOUS_UID;

    public abstract boolean isAnonymous();
}
