/*
 * Tests the medium home-screen widget through the shadow AppWidgetManager, which creates widgets,
 * renders their views and lets tests click them. add() creates a widget and waits until it shows a
 * title with the progress bar gone. view() and title() read the rendered views, click() returns
 * the next activity intent the application started, and send() broadcasts an action to the
 * provider for one widget id. Per-widget state lives in the widget prefs under the widget id
 * followed by "ItemId" or "Section". Tests change the server's store or the user, then wait for
 * the rendered view to follow.
 */
package flipboard.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.server.Store
import flipboard.service.FlipboardManager
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import flipboard.util.SectionNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val server = LocalServerRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets = AppWidgetManager.getInstance(context)
    private val host = shadowOf(widgets)
    /**
     * The prefs that hold per-widget keys and the alarm's last-update key.
     */
    private val prefs = FlipboardWidgetManager.getWidgetPrefs(context)

    private fun signIn() {
        FlipboardManager.instance.user.setUserInfo(UserInfo().apply { userid = "1001" })
        // Waits for isReady, meaning the sections are loaded and the widget has a section to show.
        waitFor(what = "sign-in") { FlipboardManager.instance.user.isReady }
    }

    /**
     * Starts from the loading layout; it is done only when a title shows and the progress bar is
     * gone.
     */
    private fun add(): Int = host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
            .also { id -> waitFor(what = "an item") { !title(id).isNullOrEmpty() && view(id, R.id.widget_progress_bar).visibility == View.GONE } }

    private fun view(id: Int, viewId: Int) = host.getViewFor(id).findViewById<View>(viewId)

    /**
     * Null when the current layout has no title view, as in the signed-out sample.
     */
    private fun title(id: Int) = (view(id, R.id.widget_title) as TextView?)?.text?.toString()

    private fun click(id: Int, viewId: Int): Intent? {
        view(id, viewId).performClick()
        // Null when the click started no activity.
        return shadowOf(context as Application).nextStartedActivity
    }

    /**
     * An explicit intent to the provider carrying just this widget's id.
     */
    private fun send(action: String, id: Int) = context.sendBroadcast(Intent(context, FlipboardWidgetMedium::class.java)
            .setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))

    /**
     * Children become the item's own items, and the title equals the id so it can be matched.
     */
    private fun item(id: String, type: String = "post", vararg children: Store.Item) =
            Store.Item().apply { this.id = id; this.type = type; title = id; dateCreated = 1766000000; items = children.toList() }

    @Test
    fun signedOutShowsTheSampleThatOpensTheApp() {
        val id = host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        // Signed out, the sample layout has no title view.
        assertNull(view(id, R.id.widget_title))
        assertEquals("flipboard.activities.LaunchActivity", click(id, R.id.widget)!!.component!!.className)
    }

    @Test
    fun signedInShowsEligibleItemsWithWrapAndRestart() {
        server.store.section("topic/technology").items.addAll(listOf(item("g", "group", item("g1"), item("g2")),
                item("alb", "album", item("a1")), item("sb", "storyboard")))
        signIn()
        val id = add()
        // A second widget keeps the first one's logo working.
        add()
        // The logo's intent carries the first widget's id, not the second one's.
        assertEquals(id, click(id, R.id.widget_logo)!!.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!![0])
        val items = FlipboardWidgetManager.instance.getSectionForWidget(context, id).items
        assertEquals(listOf("g1", "g2", "tech-1"), items.take(3).map { it.id })
        assertEquals(items[0].title, title(id))
        // The click intent can lag the render, so the test waits for the item id to match.
        waitFor { click(id, R.id.widget)?.getStringExtra("item_id") == items[0].id }
        send("action_next_item", id)
        waitFor { title(id) == items[1].title }
        send("action_previous_item", id)
        // From index 1, two steps back go to 0 and then wrap to the last item.
        send("action_previous_item", id)
        waitFor { title(id) == items.last().title }
        // The current item's id is stored under the widget id plus "ItemId".
        assertEquals(items.last().id, prefs.getString("${id}ItemId", null))
        send("action_widget_loading", id)
        waitFor { view(id, R.id.appwidget_loading_logo) != null }
        items[0].referredByItems = listOf()
        send("action_widget_refresh", id)
        // A refresh returns the widget to the first item.
        waitFor { title(id) == items[0].title }
    }

    @Test
    fun theLayoutFollowsTheSize() {
        signIn()
        val id = add()
        // Each triple is a minimum width, a minimum height and the size expected; 320 by 180 is
        // still medium, while 200 by 100 is small.
        for ((w, h, size) in listOf(Triple(400, 450, "large"), Triple(320, 250, "medium"), Triple(320, 180, "medium"), Triple(200, 100, "small"))) {
            widgets.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h)
            })
            // Called directly with null options, so the size must come from the options stored in
            // the manager.
            FlipboardWidgetMedium().onAppWidgetOptionsChanged(context, widgets, id, null)
            // The size in use is read from the extra on the logo's click intent.
            waitFor(what = size) { click(id, R.id.widget_logo)?.getStringExtra("extra_widget_size") == size }
            assertEquals(size == "large", view(id, R.id.widget_plus_list) != null)
            if (size == "large") {
                val lines = (view(id, R.id.widget_plus_list) as TextView).text.lines()
                // The large layout lists five lines, the last being the provenance string.
                assertEquals(listOf(5, context.getString(R.string.cover_stories_provenance_and_more)), listOf(lines.size, lines.last()))
            }
        }
    }

    @Test
    fun userSwitchPointsAtCoverAndDeletingDropsTheKeys() {
        signIn()
        val id = add()
        prefs.edit().putString("${id}Section", "topic/science").apply()
        // Setting the user again counts as a user switch, which points the widget at the cover.
        signIn()
        waitFor { prefs.getString("${id}Section", null) == FlipboardManager.instance.user.coverStories.meta.remoteid }
        FlipboardWidgetMedium().onDeleted(context, intArrayOf(id))
        // Deleting the widget drops both of its pref keys and its section entry.
        assertFalse(prefs.contains("${id}ItemId") || prefs.contains("${id}Section"))
        assertTrue(FlipboardWidgetManager.getWidgetSections(FlipboardWidgetManager.instance).isEmpty())
        // A widget added later (the system enables the provider again) follows the next user switch.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(context, FlipboardWidgetMedium::class.java))
        // The new widget gets the same treatment at the next switch.
        val later = add()
        prefs.edit().putString("${later}Section", "topic/science").apply()
        signIn()
        waitFor { prefs.getString("${later}Section", null) == FlipboardManager.instance.user.coverStories.meta.remoteid }
    }

    @Test
    fun anIntervalArmsTheAlarmThatRefreshesAndRearms() {
        signIn()
        add()
        // With this value of the update preference an alarm is armed whose interval is three
        // hours.
        SectionNavigator.updatePreference(context, 0, "pref_widget_updates")
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(3 * 3600 * 1000L, alarm.interval)
        // Moves the main looper clock past the first trigger before firing the alarm by hand.
        idleMain(4 * 3600 * 1000L)
        alarm.operation!!.send()
        idleMain()
        assertTrue(prefs.contains("pref_key_last_widget_alarm_update"))
        // Handling the alarm records the update and arms a later trigger.
        assertTrue(alarms.nextScheduledAlarm!!.triggerAtTime > alarm.triggerAtTime)
        // A reboot clears the alarm; the boot arms it again for what is left of the interval.
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm.operation)
        // The boot broadcast goes straight to the alarm receiver.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, FlipboardWidgetManager.AlarmReceiver::class.java))
        idleMain()
        assertEquals(3 * 3600 * 1000L, alarms.nextScheduledAlarm!!.interval)
    }

    @Test
    fun theWidgetFollowsTheUserWhoSignsIn() {
        // Signs in through the login screen; the widget then shows the first item of that user's
        // magazine.
        server.signIn("bob")
        val id = add()
        assertEquals(server.store.section("sid/magazine/builds").items[0].title, title(id))
        server.signIn("carol")
        // Once another user signs in, the widget moves to that user's first section.
        waitFor(what = "carol's cover") { title(id) == server.store.section("topic/travel").items[0].title }
    }
}
