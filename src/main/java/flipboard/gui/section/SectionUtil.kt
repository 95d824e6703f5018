package flipboard.gui.section

object SectionUtil {
    /** Share of the flip view's height an over-flip must pass for its release to act. */
    fun getOverFlipThreshold() = 0.25f

    fun getLog() = sectionLog
}
