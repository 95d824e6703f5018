/*
 * clamp bounds the value to min..max, and coerceIn throws when min exceeds max.
 */
package flipboard.toolbox

object MathUtil {
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float) = value.coerceIn(min, max)
}
