package flipboard.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import flipboard.util.SectionNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
    private val prefs = FlipboardWidgetManager.getWidgetPrefs(context)

    private fun signIn() {
        FlipboardManager.instance.user.setUserInfo(UserInfo().apply { userid = "1001" })
        waitFor(what = "sign-in") { FlipboardManager.instance.user.isReady }
    }

    private fun title(id: Int) = host.getViewFor(id).findViewById<TextView>(R.id.widget_title)?.text?.toString()

    private fun send(action: String, id: Int) = context.sendBroadcast(Intent(context, FlipboardWidgetMedium::class.java)
            .setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))

    @Test
    fun signedOutShowsTheSampleThatOpensTheApp() {
        val id = host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        val view = host.getViewFor(id)
        assertNull(view.findViewById(R.id.widget_title))
        view.findViewById<android.view.View>(R.id.widget).performClick()
        assertEquals("flipboard.activities.LaunchActivity", shadowOf(context as android.app.Application).nextStartedActivity.component!!.className)
    }

    @Test
    fun signedInShowsItemsAndStepsThroughThemWithWrapAround() {
        signIn()
        val id = host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        waitFor(what = "an item") { !title(id).isNullOrEmpty() }
        val items = FlipboardWidgetManager.instance.getSectionForWidget(context, id).items
        assertTrue(items.size > 1)
        assertTrue(items.all { it.availableImage != null && it.getNsfw() == 0 && !it.isGroup })
        assertEquals(items[0].title, title(id))
        send("action_next_item", id)
        waitFor(what = "the next item") { title(id) == items[1].title }
        send("action_previous_item", id)
        send("action_previous_item", id)
        waitFor(what = "the last item") { title(id) == items.last().title }
        assertEquals(items.last().id, prefs.getString("${id}ItemId", null))
        send("action_widget_refresh", id)
        waitFor(what = "the first item again") { title(id) == items[0].title }
    }

    @Test
    fun theLayoutFollowsTheSize() {
        signIn()
        val id = host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        waitFor(what = "an item") { !title(id).isNullOrEmpty() }
        assertNull(host.getViewFor(id).findViewById(R.id.widget_plus_list))
        widgets.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 450)
        })
        FlipboardWidgetMedium().onAppWidgetOptionsChanged(context, widgets, id, null)
        val plus = host.getViewFor(id).findViewById<TextView>(R.id.widget_plus_list)
        assertNotNull(plus)
        assertTrue(plus.text.lines().size in 1..5)
    }

    @Test
    fun deletingDropsTheWidgetsKeys() {
        signIn()
        val id = host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        waitFor(what = "an item") { prefs.contains("${id}ItemId") }
        prefs.edit().putString("${id}Section", "auth/cover").apply()
        FlipboardWidgetMedium().onDeleted(context, intArrayOf(id))
        assertFalse(prefs.contains("${id}ItemId") || prefs.contains("${id}Section"))
    }

    @Test
    fun choosingAnIntervalArmsTheAlarmThatRefreshesAndRearms() {
        signIn()
        host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        SectionNavigator.updatePreference(context, 0, "pref_widget_updates")
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(3 * 3600 * 1000L, alarm.interval)
        alarm.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(prefs.contains("pref_key_last_widget_alarm_update"))
    }
}
