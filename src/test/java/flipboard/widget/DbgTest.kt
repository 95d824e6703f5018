package flipboard.widget

import android.appwidget.AppWidgetManager
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DbgTest {
    @get:Rule
    val server = LocalServerRule()

    @Test
    fun dbg() {
        val context = RuntimeEnvironment.getApplication()
        val host = shadowOf(AppWidgetManager.getInstance(context))
        FlipboardManager.instance.user.setUserInfo(UserInfo().apply { userid = "1001" })
        waitFor(what = "sign-in") { FlipboardManager.instance.user.isReady }
        val id = host.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        try { waitFor(3000) { false } } catch (e: AssertionError) {}
        val u = FlipboardWidgetManager.instance.getSectionForWidget(context, id)
        println("DBG ready=${FlipboardManager.instance.user.isReady} items=${u.items.size} feed=${u.section.feedItems.size} sec=${u.section.meta.remoteid} ids=${FlipboardWidgetManager.instance.widgetIds.toList()} secid=${FlipboardWidgetManager.getWidgetSectionId(context, id)}")
        u.section.feedItems.forEach { println("DBG item ${it.id} img=${it.availableImage} nsfw=${it.getNsfw()} group=${it.isGroup} type=${it.type}") }
        val am = AppWidgetManager.getInstance(context)
        println("DBG same=${am === AppWidgetManager.getInstance(FlipboardManager.instance.appContext)} app=${context === FlipboardManager.instance.appContext} ids2=${am.getAppWidgetIds(android.content.ComponentName(context, FlipboardWidgetMedium::class.java)).toList()} pkg=${context.packageName}")
        val v = host.getViewFor(id)
        println("DBG view=${v} title=${v.findViewById<android.widget.TextView>(R.id.widget_title)?.text}")
    }
}
