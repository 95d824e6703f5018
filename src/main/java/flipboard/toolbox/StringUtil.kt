package flipboard.toolbox

import java.util.Locale

object StringUtil {
    /** String.format with a fixed locale, so numbers always read the same in urls and ids. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
