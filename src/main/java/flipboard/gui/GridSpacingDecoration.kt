/*
 * Insets every side of each item by 4dp, converted to pixels and truncated. At density 2.5 that is
 * 10px, so neighbouring tiles sit 20px apart.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** 4dp around each tile: 8dp gutters. */
class GridSpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val half = (4 * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) = outRect.set(half, half, half, half)
}
