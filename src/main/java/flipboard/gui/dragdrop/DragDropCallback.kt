/*
 * Drag-only reordering for a grid through ItemTouchHelper. A drag start records the start
 * position, and each hover goes to the listener with the target remembered. clearView then reports
 * one drop with the start position, the final position and the last target.
 */
package flipboard.gui.dragdrop

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/** Drag to reorder a grid; the listener moves items while dragging and hears the drop. */
class DragDropCallback(private val listener: Listener, private val layoutManager: GridLayoutManager, private val longPressDrag: Boolean = true) : ItemTouchHelper.Callback() {

    interface Listener {
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
        fun onItemDrop(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
    }

    private var fromPosition = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled(): Boolean = longPressDrag

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Zero flags make this holder undraggable.
        if (!listener.canDrag(viewHolder)) return 0
        var dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // One column allows only up and down; more spans add left and right.
        if (layoutManager.spanCount > 1) dragFlags = dragFlags or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        lastTarget = target
        listener.onItemMove(viewHolder, target)
        // True tells ItemTouchHelper the move happened, so the listener is expected to have moved
        // the item in the adapter.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            fromPosition = viewHolder.adapterPosition
            lastTarget = null
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Only a drag that started sets fromPosition, and resetting it first makes each drag
        // report one drop.
        if (fromPosition != RecyclerView.NO_POSITION) {
            val from = fromPosition
            fromPosition = RecyclerView.NO_POSITION
            // Dragging from 2 over 3 then 4 reports 2, the holder's current position and the
            // holder at 4. With no move, the dragged holder is also the target.
            listener.onItemDrop(from, viewHolder, viewHolder.adapterPosition, lastTarget ?: viewHolder)
        }
    }
}
