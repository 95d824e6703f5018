/*
 * Board events: the action's enum name under category "board", unsubmitted.
 */
package flipboard.util

import flipboard.toolbox.usage.UsageEvent

object UsageEventUtil {
    @JvmStatic
    fun createBoardEvent(action: UsageEvent.EventAction): UsageEvent = UsageEvent.create(action.name, "board")
}
