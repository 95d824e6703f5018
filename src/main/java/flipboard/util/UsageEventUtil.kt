package flipboard.util

import flipboard.toolbox.usage.UsageEvent

object UsageEventUtil {
    /** An event about creating a board. */
    @JvmStatic
    fun createBoardEvent(action: UsageEvent.EventAction): UsageEvent = UsageEvent.create(action.name, "board")
}
