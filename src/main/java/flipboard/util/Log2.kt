package flipboard.util

import android.util.Log
import java.util.IllegalFormatException
import java.util.Locale

/**
 * A named logger writing to android.util.Log. Loggers form a tree under [root]; a child's name
 * is shown after the app tag. Debug and info lines are written only while [isEnabled].
 */
class Log2 private constructor(@JvmField val name: String, private val parent: Log2?) {
    @JvmField
    var isEnabled: Boolean = true

    private val tag: String
        get() = if (parent == null) appTag() else appTag() + ": " + name

    fun debug(message: String, vararg args: Any?) {
        if (isEnabled) Log.d(tag, format(message, args))
    }

    fun debug(t: Throwable) {
        if (isEnabled) Log.d(tag, t.toString(), t)
    }

    fun info(message: String, vararg args: Any?) {
        if (isEnabled) Log.i(tag, format(message, args))
    }

    fun warn(message: String, vararg args: Any?) {
        Log.w(tag, format(message, args))
    }

    fun warning(message: String, vararg args: Any?) = warn(message, *args)

    fun warning(t: Throwable) {
        Log.w(tag, t.toString(), t)
    }

    fun error(message: String, vararg args: Any?) {
        Log.e(tag, format(message, args))
    }

    fun error(t: Throwable) {
        Log.e(tag, t.toString(), t)
    }

    private fun format(message: String, args: Array<out Any?>): String {
        if (args.isEmpty()) return message
        return try {
            String.format(Locale.US, message, *args)
        } catch (e: IllegalFormatException) {
            message + " " + args.joinToString()
        }
    }

    companion object {
        @JvmStatic
        fun appTag(): String = "app"

        /** The app's main logger; every other logger is below it. */
        @JvmField
        val root = Log2("main", null)

        @JvmField
        val main = root

        /** General logger for code without its own. */
        @JvmField
        val logger = Log2("general", root)

        @JvmField
        val ERROR = Log2("error", root)

        @JvmStatic
        fun create(name: String): Log2 = Log2(name, root)

        @JvmStatic
        fun create(parent: Log2, name: String): Log2 = Log2(name, parent)
    }
}
