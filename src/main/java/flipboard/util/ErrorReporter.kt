package flipboard.util

/**
 * Reports errors that the app recovers from: they are logged with their context.
 */
object ErrorReporter {
    @JvmStatic
    fun report(t: Throwable, message: String) {
        Log2.ERROR.error("%s: %s", message, t)
    }
}
