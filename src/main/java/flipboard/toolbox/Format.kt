package flipboard.toolbox

object Format {
    /** Formats text shown to the user, in the user's locale. */
    @JvmStatic
    fun format(format: String, vararg args: Any?) = String.format(format, *args)
}
