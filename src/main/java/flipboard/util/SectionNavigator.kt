package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionHostActivity
import flipboard.gui.section.PageState
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Opens sections and items on their own screen (SectionHostActivity).
 */
object SectionNavigator {
    const val EXTRA_SECTION_ID = "sid"
    const val EXTRA_ITEM_ID = "item_id"
    const val EXTRA_NAV_FROM = "nav_from"
    const val EXTRA_USAGE = "section_usage"
    /** Sections opened from this process, found again by id by the screen that shows them. */
    private val openedSections = HashMap<String, Section>()

    @JvmStatic
    fun open(activity: Activity, section: Section, navFrom: String) = openSection(activity, section, navFrom)

    /** Shows the section on its own screen. */
    @JvmStatic
    fun openSection(activity: Activity, section: Section, navFrom: String) {
        remember(section)
        activity.startActivity(Intent(activity, SectionHostActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, section.feed.remoteid)
                .putExtra(EXTRA_NAV_FROM, navFrom))
    }

    /** Shows one item of a section; usage is what the section had tracked when it was tapped. */
    @JvmStatic
    fun openItem(item: FeedItem, section: Section, pages: List<PageState>, usage: Bundle, activity: FlipboardActivity,
                 newTask: Boolean, view: View) {
        remember(section)
        activity.startActivity(createItemIntent(activity, item.id, section.feed.remoteid, false, newTask, "layout")
                .putExtra(EXTRA_USAGE, usage))
    }

    /** The intent that shows an item of a section. */
    @JvmStatic
    fun createItemIntent(context: Context, itemId: String?, sectionId: String?, clearTop: Boolean, newTask: Boolean, navFrom: String): Intent {
        val intent = Intent(context, SectionHostActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }

    /** Stores a setting; the widget's update interval also goes to the widget's own preferences. */
    @JvmStatic
    fun updatePreference(context: Context, value: Int, key: String) {
        FlipboardManager.instance.sharedPreferences.edit().putString(key, value.toString()).apply()
        if (key == "pref_widget_updates") {
            context.getSharedPreferences("widget_state", Context.MODE_PRIVATE).edit().putInt("widget_updates", value).apply()
        }
    }

    /** A section by id: one opened before, else one of the user's. */
    @JvmStatic
    fun findSection(sectionId: String?): Section? {
        if (sectionId == null) {
            return null
        }
        return synchronized(openedSections) { openedSections[sectionId] }
                ?: FlipboardManager.instance.user.sections.firstOrNull { it.feed.remoteid == sectionId }
    }

    private fun remember(section: Section) {
        section.feed.remoteid?.let { id -> synchronized(openedSections) { openedSections[id] = section } }
    }
}
