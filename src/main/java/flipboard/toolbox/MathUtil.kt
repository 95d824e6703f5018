package flipboard.toolbox

object MathUtil {
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))
}
