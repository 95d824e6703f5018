package flipboard.toolbox

import java.util.Locale

object StringUtil {
    /** Fixed locale, so numbers read the same in urls and ids. */
    @JvmStatic
    fun format(format: String, vararg args: Any?) = String.format(Locale.US, format, *args)
}
