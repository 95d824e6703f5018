/*
 * Builds one analytics event: action and category are fixed at creation, set calls fill event_data
 * in insertion order and return the same event for chaining, and submit hands it to the current
 * UsageManager, which adds the common properties. With no manager constructed yet, submit drops
 * the event.
 */
package flipboard.toolbox.usage

/** A usage event: action, category, the values set on it and the manager's common [properties]. */
class UsageEvent private constructor(val event_action: String, val event_category: String) {
    val event_data: MutableMap<String, Any?> = LinkedHashMap()
    val properties: MutableMap<String, Any?> = LinkedHashMap()

    enum class EventAction {
        activated, crash_report, end_of_feed, enter, exit, favorite, login, select, tap_logo, toggle, unfavorite, unwanted, viewed
    }

    enum class EventCategory { firstlaunch, general, performance, section, settings, social, toc }

    enum class CommonEventData {
        ad_id, ad_type, flip_count, id, item_density_override, item_id, item_partner_id, layout_time_spent, method, nav_from,
        number_items, page_num, partner_id, partner_paywall_access_level, partner_paywall_status, referring_section_id,
        section_id, stream_id, success, tap_count, target_id, time_spent, type, url, value
    }

    enum class MethodEventData { anonymous_user, content_guide, cover, new_user, overflow_menu }

    enum class EventDataType { add_another_magazine, create_account }

    enum class ProductType { android }

    fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    /**
     * An enum value is stored by its name, so set(type, EventDataType.create_account) stores the
     * string "create_account"; setting a key again replaces its value but keeps its first
     * position.
     */
    fun set(key: String, value: Any?): UsageEvent = apply { event_data[key] = if (value is Enum<*>) value.name else value }

    fun submit() {
        UsageManager.instance?.submit(this)
    }

    companion object {
        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action.name, category.name)

        /** For actions or categories without a constant. */
        @JvmStatic
        fun create(action: String, category: String) = UsageEvent(action, category)
    }
}
