package flipboard.service;

/** The user already has the board that was to be created. */
public class DuplicateBoardException extends Exception {
    public DuplicateBoardException(String message) {
        super(message);
    }
}
