/*
 * Each method builds a "general" event with a string action, sets its fields and submits it at
 * once; nav_from is read from the intent's "launch_from" extra and the prompt enums are stored by
 * their names.
 */
package flipboard.usage

import android.content.Intent
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Usage events for app launches and prompts. */
object UsageLogger {
    /**
     * Null ids or url are stored as null values, not skipped.
     */
    @JvmStatic
    fun logAppLaunch(intent: Intent, sectionId: String?, itemId: String?, url: String?) =
        UsageEvent.create("launch", "general").set(CommonEventData.nav_from, intent.getStringExtra("launch_from"))
            .set(CommonEventData.section_id, sectionId).set(CommonEventData.item_id, itemId).set(CommonEventData.url, url).submit()

    @JvmStatic
    fun logPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) =
        UsageEvent.create("prompt_shown", "general").set(CommonEventData.type, type).set(CommonEventData.method, method).submit()

    @JvmStatic
    fun logPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) =
        UsageEvent.create("prompt_accepted", "general").set(CommonEventData.type, type).set(CommonEventData.method, method).submit()
}
