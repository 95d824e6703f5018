package flipboard.gui

import android.support.v7.widget.PopupMenu
import android.view.View
import flipboard.activities.FlipboardActivity

/** A menu of actions popped up at an anchor view; picking one runs its action. */
class ActionSheet(activity: FlipboardActivity, anchor: View) {
    val popup = PopupMenu(activity, anchor)
    private val actions = ArrayList<() -> Unit>()

    init {
        popup.setOnMenuItemClickListener { item ->
            actions[item.itemId]()
            true
        }
    }

    fun addOption(textRes: Int, action: () -> Unit) {
        popup.menu.add(0, actions.size, actions.size, textRes)
        actions.add(action)
    }
}
