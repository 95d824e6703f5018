package flipboard.gui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** Moves the first row of a grid of [spanCount] columns down by [offsetPx], below an overlaying header. */
class GridHeaderOffsetDecoration(private val spanCount: Int, private val offsetPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < spanCount) outRect.top = offsetPx
    }
}
