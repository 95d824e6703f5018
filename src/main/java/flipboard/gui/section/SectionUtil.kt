package flipboard.gui.section

/**
 * Shared values of the section screen.
 */
object SectionUtil {
    /** Share of the flip view's height an over-flip must pass before release acts. */
    @JvmStatic
    fun getOverFlipThreshold(): Float = 0.25f

    @JvmStatic
    fun getLog() = sectionLog
}
