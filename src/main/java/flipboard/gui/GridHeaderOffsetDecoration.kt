/*
 * Adds top space only to adapter positions 0 through spanCount-1. With spanCount 2 and offsetPx
 * 40, items 0 and 1 get 40px above them and the rest get none.
 */
package flipboard.gui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** Moves a grid's first row down by offsetPx. */
class GridHeaderOffsetDecoration(private val spanCount: Int, private val offsetPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position in 0 until spanCount) outRect.top = offsetPx
    }
}
