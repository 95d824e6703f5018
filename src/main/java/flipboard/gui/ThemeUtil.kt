/*
 * Returns lazy delegates that resolve a dimension in pixels, a colour, or a view holder's child
 * view on first read, then reuse that value afterwards.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

object ThemeUtil {
    fun lazyDimension(context: Context, dimenRes: Int) = lazy { context.resources.getDimensionPixelSize(dimenRes) }

    fun lazyColor(context: Context, colorRes: Int) = lazy { ContextCompat.getColor(context, colorRes) }

    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int) = lazy { holder.itemView.findViewById<V>(id) }
}
