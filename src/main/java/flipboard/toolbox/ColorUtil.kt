/*
 * Resolves color resources through ContextCompat. It also builds an SRC_IN filter, which paints a
 * drawable's pixels in that color while keeping the drawable's alpha.
 */
package flipboard.toolbox

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v4.content.ContextCompat

object ColorUtil {
    @JvmStatic
    fun getColor(context: Context, colorRes: Int) = ContextCompat.getColor(context, colorRes)

    @JvmStatic
    fun createColorFilter(context: Context, colorRes: Int): ColorFilter = PorterDuffColorFilter(getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}
