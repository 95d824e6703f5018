package flipboard.usage

import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events for app launches and prompts.
 */
object UsageLogger {
    /** A launch of the app; nav_from tells where from (the intent's "launch_from" extra). */
    @JvmStatic
    fun logAppLaunch(intent: Intent, sectionId: String?, itemId: String?, url: String?) {
        UsageEvent.create("launch", UsageEvent.EventCategory.general.name)
            .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra("launch_from"))
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.item_id, itemId)
            .set(UsageEvent.CommonEventData.url, url)
            .submit()
    }

    @JvmStatic
    fun logPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        logPrompt("prompt_shown", type, method)
    }

    @JvmStatic
    fun logPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        logPrompt("prompt_accepted", type, method)
    }

    private fun logPrompt(action: String, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(action, UsageEvent.EventCategory.general.name)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }
}
