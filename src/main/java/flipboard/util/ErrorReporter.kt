package flipboard.util

/** Logs errors the app recovers from. */
object ErrorReporter {
    @JvmStatic
    fun report(t: Throwable, message: String) = Log2.ERROR.error("%s: %s", message, t)
}
