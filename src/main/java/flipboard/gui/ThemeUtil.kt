package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

/** Lazily read resources and views. */
object ThemeUtil {
    /** A dimension in whole pixels, read on first use. */
    @JvmStatic
    fun lazyDimension(context: Context, dimenRes: Int): Lazy<Int> =
            lazy(LazyThreadSafetyMode.NONE) { context.resources.getDimensionPixelSize(dimenRes) }

    /** A colour as an ARGB value, read on first use. */
    @JvmStatic
    fun lazyColor(context: Context, colorRes: Int): Lazy<Int> =
            lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, colorRes) }

    /** The holder's child view with the id, looked up on first use. */
    @JvmStatic
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): Lazy<V> =
            lazy(LazyThreadSafetyMode.NONE) { holder.itemView.findViewById<V>(id) }
}
