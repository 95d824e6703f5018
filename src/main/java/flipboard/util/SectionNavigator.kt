/*
 * Starts SectionHostActivity with the section id in "sid", and remembers each opened Section by
 * its feed remote id so findSection can return the same object later, before falling back to the
 * user's sections. updatePreference is a settings helper that routes the widget interval
 * separately.
 */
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
import flipboard.widget.FlipboardWidgetManager

/** Opens sections and their items on their own screen (SectionHostActivity). */
object SectionNavigator {
    private val opened = HashMap<String?, Section>()

    fun open(activity: Activity, section: Section, navFrom: String) = openSection(activity, section, navFrom)

    @JvmStatic
    fun openSection(activity: Activity, section: Section, navFrom: String) {
        // Stored before the screen starts; opening the same id again replaces the entry.
        opened[section.feed.remoteid] = section
        activity.startActivity(Intent(activity, SectionHostActivity::class.java).putExtra("sid", section.feed.remoteid).putExtra("nav_from", navFrom))
    }

    fun openItem(item: FeedItem, section: Section, pages: List<PageState>, usage: Bundle, activity: FlipboardActivity, newTask: Boolean, view: View) {
        opened[section.feed.remoteid] = section
        // Item screens never clear the top, and carry "layout" as nav_from and the usage bundle.
        activity.startActivity(createItemIntent(activity, item.id, section.feed.remoteid, false, newTask, "layout").putExtra("usage", usage))
    }

    fun createItemIntent(context: Context, itemId: String?, sectionId: String?, clearTop: Boolean, newTask: Boolean, navFrom: String): Intent =
            Intent(context, SectionHostActivity::class.java).putExtra("sid", sectionId).putExtra("item_id", itemId).putExtra("nav_from", navFrom)
                    .addFlags((if (clearTop) Intent.FLAG_ACTIVITY_CLEAR_TOP else 0) or (if (newTask) Intent.FLAG_ACTIVITY_NEW_TASK else 0))

    /** Stores a setting; the widget's update interval goes to the widget's preferences. */
    fun updatePreference(context: Context, value: Int, key: String) {
        // value indexes widget_update_intervals, e.g. 2 picks its third entry, which is stored
        // under "widget_updates" and passed to scheduleUpdates; an index outside the array throws.
        if (key == "pref_widget_updates") context.resources.getIntArray(flipboard.app.R.array.widget_update_intervals)[value].let {
            FlipboardWidgetManager.getWidgetPrefs(context).edit().putInt("widget_updates", it).apply(); FlipboardWidgetManager.instance.scheduleUpdates(it.toLong()) }
        else FlipboardManager.instance.sharedPreferences.edit().putInt(key, value).apply()
    }

    /** A section opened before, or one of the user's. */
    fun findSection(sectionId: String?) = opened[sectionId] ?: FlipboardManager.instance.user.getSectionById(sectionId)
}
