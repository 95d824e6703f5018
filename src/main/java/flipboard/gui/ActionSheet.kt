/*
 * Builds a popup menu in which each option's item id is its index in actions, so a click runs the
 * matching lambda and returning true consumes it.
 */
package flipboard.gui

import android.support.v7.widget.PopupMenu
import android.view.View
import flipboard.activities.FlipboardActivity

/** A menu of actions at an anchor view. */
class ActionSheet(activity: FlipboardActivity, anchor: View) {
    val popup = PopupMenu(activity, anchor)
    private val actions = ArrayList<() -> Unit>()

    init {
        popup.setOnMenuItemClickListener { actions[it.itemId](); true }
    }

    fun addOption(textRes: Int, action: () -> Unit) {
        popup.menu.add(0, actions.size, actions.size, textRes)
        actions.add(action)
    }
}
