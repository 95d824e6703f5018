/*
 * Builds events without submitting them: create takes category before action, the reverse of
 * UsageEvent.create, and tags section id and feed type; createGeneralEvent uses category
 * "general".
 */
package flipboard.usage

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageManager {
    /** An event carrying the section's id and feed type. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageEvent.create(action, category).set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            .set(UsageEvent.CommonEventData.type, section.tocSection.feedType)

    @JvmStatic
    fun createGeneralEvent(action: String): UsageEvent = UsageEvent.create(action, "general")
}
