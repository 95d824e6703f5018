/*
 * Robolectric tests for SectionPresenter, which shows a section's feed as flippable pages, against
 * the local server's store. open() builds a presenter directly in a FlipboardActivity, restores
 * optional saved state, sets its flipView as the content and waits for more than one page. host()
 * opens the section as a TOC tile does: through SectionNavigator, then SectionHostActivity. The
 * tests flip pages, pull, invoke menu items and deep links, then check the store. Usage is read
 * back from the JSON arrays the app posted to the store's usage list.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.activities.FlipComposeActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionHostActivity
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.server.Store
import flipboard.service.AccountManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import flipboard.util.ImageLoader
import flipboard.util.SectionNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SectionPresenterTest {
    @get:Rule val server = LocalServerRule()
    /**
     * Built on first use, so the tests that never touch it create no activity.
     */
    private val activity by lazy { Robolectric.buildActivity(FlipboardActivity::class.java).setup().get() }
    /**
     * Lazy so each test shares one instance; isFetching() on it reflects the presenter that shows
     * it.
     */
    private val tech by lazy { Section("topic/technology", "topic", null, null, null, false) }
    private val store get() = server.store
    private val user get() = FlipboardManager.instance.user

    private fun open(section: Section = tech, state: Bundle? = null) =
            SectionPresenter("home_carousel", true, section, null, true, false, false, false, true) { activity }.also {
                it.restoreState(state)
                activity.setContentView(it.flipView.rootView)
                // More than one page means content has loaded past the first page.
                waitFor { it.pagerAdapter!!.count() > 1 }
            }

    /** The section on its own screen, opened as a TOC tile opens it. */
    private fun host(section: Section): SectionPresenter {
        SectionNavigator.openSection(activity, section, "toc")
        // The host activity is built from the intent the navigator started; `presenter!!` fails if
        // it has none.
        return Robolectric.buildActivity(SectionHostActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().presenter!!
                .also { waitFor { it.pagerAdapter!!.count() > 1 } }
    }

    /**
     * Searches only the current page's view, so results change as the test flips.
     */
    private fun SectionPresenter.view(id: Int) = flipView.currentView.findViewById<View>(id)

    private fun SectionPresenter.menu(id: Int) = (view(R.id.section_header_toolbar) as Toolbar).menu.findItem(id)

    private fun SectionPresenter.started() = shadowOf(flipView.context as Activity).nextStartedActivity

    private fun SectionPresenter.pages() = pagerAdapter!!.pages

    private fun SectionPresenter.go(i: Int, smooth: Boolean) = flipView.setCurrentItem(i, smooth)

    /**
     * Adds items n1..nN to the server's technology section; a presenter sees them only when it
     * fetches.
     */
    private fun addItems(n: Int) = store.section("topic/technology").items.addAll((1..n).map { Store.Item().apply { id = "n$it" } })

    private fun SectionPresenter.toEnd() {
        // Re-reads pages().size after each flip, because flipping can add pages.
        while (flipView.currentItem < pages().size - 1) go(flipView.currentItem + 1, true)
    }

    /**
     * Keeps events whose event_action matches and returns their event_data as JSON text, after
     * waiting until at least n exist.
     */
    private fun events(action: String, n: Int = 1): List<String> {
        fun read() = store.usage.toList().flatMap { JsonParser.parseString(it.body).asJsonArray }
                .map { it.asJsonObject }.filter { it["event_action"].asString == action }.map { it["event_data"].toString() }
        waitFor { read().size >= n }
        return read()
    }

    private fun signIn(uid: String, name: String? = "u") = user.setUserInfo(UserInfo().apply { userid = uid; username = name })

    @Test
    fun opensAndFlips() {
        // With the stored flip count at 50, reaching the end adds a RATE_ME page.
        FlipboardManager.instance.sharedPreferences.edit().putInt("rate_me_flip_count", 50).apply()
        val p = open()
        assertEquals("Technology", (p.view(R.id.header_title_view) as TextView).text.toString())
        p.go(1, true)
        assertEquals(p.pages()[1].items[0].title, (p.view(R.id.section_item_title) as TextView).text.toString())
        p.toEnd()
        assertTrue(p.pages().any { it.type == PageState.Type.RATE_ME })
        p.go(0, true)
        p.toEnd()
        p.setActive(false, false)
        events("viewed")
        // Flipping back and reaching the end again still logs a single end_of_feed.
        assertEquals(1, events("end_of_feed").size)
    }

    @Test
    fun pulls() {
        addItems(40)
        val p = host(tech)
        waitFor { p.flipView.height > 0 }
        val h = p.flipView.height.toFloat()
        // Actions 0, 2 and 1 are MotionEvent DOWN, MOVE and UP, so this is one vertical drag from
        // `from` to `to`.
        fun drag(from: Float, to: Float) = listOf(0 to from, 2 to to, 1 to to).forEach { (a, y) -> p.flipView.onTouchEvent(MotionEvent.obtain(0, 0, a, 0f, y, 0)) }
        p.toEnd()
        assertFalse(tech.isFetching())
        val n = p.pages().size
        drag(h * 0.9f, 0f)
        waitFor { p.pages().size > n }
        p.go(0, true)
        store.section("topic/technology").items.add(0, Store.Item().apply { id = "top"; title = "New on top" })
        // A downward drag on the first page refreshes, and the new top item leads page 1.
        drag(0f, h * 0.9f)
        waitFor { p.pages()[1].items[0].id == "top" }
        p.go(1, true)
        assertEquals("New on top", (p.view(R.id.section_item_title) as TextView).text.toString())
    }

    @Test
    fun composes() {
        signIn("1002")
        // Opens the section in its host, taps the compose item and builds FlipComposeActivity from
        // the intent that starts, then posts `text`.
        fun post(section: String, text: String) = Robolectric.buildActivity(FlipComposeActivity::class.java,
                host(Section(section, null, null, null, null, false)).apply { onMenuItemClick(menu(R.id.menu_flip_compose)) }.started()).setup().get().apply {
            findViewById<EditText>(R.id.flip_compose_message).setText(text)
            findViewById<View>(R.id.flip_compose_post).performClick()
        }
        val done = post("sid/magazine/builds", "Sanded the legs")
        waitFor { done.isFinishing }
        assertEquals("Done", ShadowToast.getTextOfLatestToast())
        // The post becomes the magazine's first item, with a source URL on the local server.
        with(store.section("sid/magazine/builds").items[0]) { assertEquals(listOf("Sanded the legs", server.baseUrl + "/@bob"), listOf(text, sourceURL)) }
        val relogin = post("photoshare/friends", "Hi")
        // Posting to photoshare/friends starts an activity whose "service" extra is photoshare.
        waitFor { shadowOf(relogin).nextStartedActivity?.getStringExtra("service") == "photoshare" }
    }

    @Test
    fun profileOpenedById() {
        signIn("1002")
        val p = host(Section("auth/profile/1001", null, null, null, null, false))
        // Signed in as 1002 on the profile of 1001, the block toggle must be visible.
        p.onMenuItemClick(p.menu(R.id.section_block_user_toggle).apply { assertTrue(isVisible) })
        p.onMenuItemClick(p.menu(R.id.section_report_user))
        // The server records 1002 blocking 1001 and exactly one report about 1001.
        waitFor { store.blocks["1002"] == setOf("1001") && store.reports.singleOrNull()?.get("reported") == "1001" }
    }

    @Test
    fun fetchesMoreNearEnd() {
        // In this mode, reaching the end starts a fetch on its own.
        FlipboardManager.instance.loadMoreSettings.mode = LoadMoreMode.AUTOMATIC
        addItems(40)
        val p = open()
        p.toEnd()
        val n = p.pages().size
        assertTrue(tech.isFetching())
        waitFor { p.pages().size > n }
        p.toEnd()
        p.setActive(false, false)
        // flip_count is pages minus one: with 10 pages, going from first to last is 9 flips.
        assertTrue(events("viewed")[0].contains("\"flip_count\":${p.pages().size - 1},"))
        assertEquals(1, events("end_of_feed").size)
    }

    @Test
    fun tapsAndHiding() {
        // A group item at the top of the feed puts a GROUP page at index 1.
        store.section("topic/technology").items.add(0, Store.Item().apply { id = "g"; type = "group"; items = listOf(Store.Item().apply { id = "g1" }) })
        val p = open()
        p.view(R.id.header_title_view).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        p.go(1, true)
        (p.view(R.id.section_item_title).parent as View).performClick()
        assertEquals(SectionHostActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        user.changes.post(AccountManager.GroupChanged(p.pages()[1].parentItem))
        // A GroupChanged event for that group removes every GROUP page and toasts "Hidden".
        assertTrue(p.pages().none { it.type == PageState.Type.GROUP })
        assertEquals("Hidden", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun usage() {
        val p = open()
        p.go(1, true)
        p.setActive(false, false)
        // A second deactivation adds no event, so there is one viewed event with flip_count 1.
        p.setActive(false, false)
        assertTrue(events("viewed")[0].contains("\"flip_count\":1,\"time_spent\""))
        p.setActive(true, false)
        // Posts a 13-hour view usage for this section's remote id while active.
        SectionViewUsageTracker.viewUsage.post(SectionViewUsageTracker.ViewUsage(SectionViewUsageTracker.SectionFilter(tech.feed.remoteid), 13 * 3600_000L))
        p.destroy()
        // Destroying twice must not fail.
        p.destroy()
        assertEquals(2, events("enter", 2).size)
        // Of the two viewed events, only the first carries time_spent.
        assertEquals(listOf(true, false), events("viewed", 2).map { it.contains("\"time_spent\"") })
    }

    /**
     * An ACTION_VIEW deep link that names a magazine sid and an invite code.
     */
    private fun deepLink() = Robolectric.buildActivity(SectionHostActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse("https://m.example.com/?sid=sid/magazine/builds&invite=invite-builds-1")).setClass(activity, SectionHostActivity::class.java)).setup().get()

    @Test
    fun invite() {
        // Signed out, the link finishes the host.
        deepLink().let { waitFor { it.isFinishing } }
        store.user("1003").username = null
        signIn("1003", null)
        val host = deepLink()
        // A user with no username is shown the create_for_invite fragment.
        waitFor { host.supportFragmentManager.findFragmentByTag("create_for_invite") != null }
        store.user("1003").username = "carol"
        signIn("1003")
        deepLink()
        // With a username, the same link makes 1003 a contributor.
        waitFor { store.section("sid/magazine/builds").contributors.contains("1003") }
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun tabletMenu() {
        signIn("1002")
        // Waits for the user's magazines before opening one.
        waitFor { user.magazines.isNotEmpty() }
        val p = open(Section("sid/magazine/builds", "magazine", null, null, null, false))
        val menu = (p.view(R.id.section_header_toolbar) as android.support.v7.widget.Toolbar).menu
        val scrubber = p.flipView.rootView.findViewById<SectionScrubber>(R.id.section_view_scrubber)
        p.go(1, true)
        assertEquals(1, scrubber.position)
        scrubber.getChildAt(0).performClick()
        assertEquals(0, p.flipView.currentItem)
        for (id in listOf(R.id.section_open_search, R.id.section_open_content_drawer, R.id.section_item_prominence_override, R.id.section_share_section)) {
            p.onMenuItemClick(menu.findItem(id))
            // nextStartedActivity removes the intent it returns, so each loop waits for that
            // item's own start.
            waitFor { shadowOf(activity).nextStartedActivity != null }
        }
        var done = 0 // "Done" notices shown; each goes after 2.5 s, so they are counted as they come.
        // Counts "Done" TextViews as they are added to the root layout.
        activity.rootLayout.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) { if ((child as? TextView)?.text?.toString() == "Done") done++ }
            override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })
        p.onMenuItemClick(menu.findItem(R.id.section_flip_into))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitFor { store.catalog.any { s -> s.items.any { it.id.startsWith("flip") } } }
        p.onMenuItemClick(menu.findItem(R.id.section_to_top))
        assertEquals(0, p.flipView.currentItem)
        // Server changes that the next three actions act on: a contributor to remove, a title that
        // editing overwrites, an item for the offline sync.
        val b = store.section("sid/magazine/builds").apply { title = "Old"; contributors.add("1002"); items.add(Store.Item().apply { id = "off" }) }
        p.onMenuItemClick(menu.findItem(R.id.section_remove_self_as_contributor))
        p.onMenuItemClick(menu.findItem(R.id.section_edit_magazine))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        p.onMenuItemClick(menu.findItem(R.id.section_sync_offline))
        // Three "Done" notices: remove self, edit and offline sync.
        waitFor { b.contributors.isEmpty() && b.title == "Weekend Builds" && done == 3 }
        // The offline sync caches the new item's image bytes.
        waitFor { p.section.feedItems.any { it.id == "off" && ImageLoader.with(activity).load(it.availableImage).cachedBytes() != null } }
    }

    @Test
    fun restore() {
        addItems(12)
        val first = open()
        first.go(2, true)
        // Saved while on page 2; `!!` fails if nothing is saved.
        val state = first.saveState()!!
        first.destroy()
        assertEquals(2, open(state = state).flipView.currentItem)
        state.putInt("section_page_index", 99)
        // An index past the last page falls back to page 0 and is logged.
        assertEquals(0, open(state = state).flipView.currentItem)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Restored page index") })
    }
}
