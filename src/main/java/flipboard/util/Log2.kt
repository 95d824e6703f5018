/*
 * Tags every line with the app tag, plus ": name" for all but the root logger, so create("usage")
 * logs under "app: usage"; root and main are the same instance. Messages pass through format, so a
 * bad pattern still prints.
 */
package flipboard.util

import android.util.Log
import java.util.IllegalFormatException
import java.util.Locale

/** A named logger over android.util.Log; debug and info lines only while [isEnabled]. */
class Log2 private constructor(@JvmField val name: String, root: Boolean) {
    /**
     * Read on each debug and info call, so it can be toggled at any time.
     */
    @JvmField
    var isEnabled = true

    private val tag = if (root) appTag() else appTag() + ": " + name

    fun debug(message: String, vararg args: Any?) {
        if (isEnabled) Log.d(tag, format(message, args))
    }

    fun debug(t: Throwable) {
        if (isEnabled) Log.d(tag, t.toString(), t)
    }

    fun info(message: String, vararg args: Any?) {
        if (isEnabled) Log.i(tag, format(message, args))
    }

    fun warn(message: String, vararg args: Any?) = Log.w(tag, format(message, args))

    fun warning(message: String, vararg args: Any?) = warn(message, *args)

    fun warning(t: Throwable) = Log.w(tag, t)

    fun error(message: String, vararg args: Any?) = Log.e(tag, format(message, args))

    fun error(t: Throwable) = Log.e(tag, t.toString(), t)

    private fun format(message: String, args: Array<out Any?>): String =
        try {
            // With no args the message is printed verbatim, so a literal % cannot throw.
            if (args.isEmpty()) message else String.format(Locale.US, message, *args)
        } catch (e: IllegalFormatException) {
            // E.g. warn("got %d", "x") fails the conversion and prints "got %d x".
            message + " " + args.joinToString()
        }

    companion object {
        @JvmStatic
        fun appTag() = "app"

        @JvmField
        val root = Log2("main", true)

        @JvmField
        val main = root

        @JvmField
        val logger = create("general")

        @JvmField
        val ERROR = create("error")

        @JvmStatic
        fun create(name: String) = Log2(name, false)

        @JvmStatic
        fun create(parent: Log2, name: String) = Log2(name, false)
    }
}
