package flipboard.toolbox

import java.util.Locale

object Format {
    /** Formats text shown to the user, in the user's locale. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)
}
