package flipboard.gui.section

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SectionHostActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.server.Store
import flipboard.service.AccountManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import flipboard.util.RateMeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SectionPresenterTest {
    @get:Rule val server = LocalServerRule()
    private val controller: ActivityController<FlipboardActivity> by lazy { Robolectric.buildActivity(FlipboardActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val manager get() = FlipboardManager.instance

    private fun addItems(id: String, count: Int) = server.store.section(id).items.addAll((1..count).map { n ->
        Store.Item().apply { this.id = "$id-$n"; title = "Story $n"; sourceURL = "https://news.example.org/$n" }
    })

    /** A section presenter made as the home carousel makes it, shown once its first pages are in. */
    private fun open(id: String = "topic/technology", type: String = "topic", state: Bundle? = null,
                     section: Section = Section(id, type, null, null, null, false), before: (SectionPresenter) -> Unit = {}): SectionPresenter {
        val presenter = SectionPresenter("home_carousel", true, section, null, true, false, false, false, true) { activity }
        before(presenter)
        presenter.restoreState(state)
        activity.setContentView(presenter.flipView.rootView)
        waitFor(what = "pages") { presenter.pagerAdapter!!.count() > 1 }
        return presenter
    }

    private fun SectionPresenter.pages() = pagerAdapter!!.pages

    private fun flipToEnd(flipView: FlipView) {
        while (flipView.currentItem < flipView.adapter.count - 1) {
            flipView.setCurrentItem(flipView.currentItem + 1, true)
            idleMain()
        }
    }

    /** Usage events the server received with this action; waits for at least [atLeast]. */
    private fun events(action: String, atLeast: Int = 1): List<Map<String, String>> {
        fun read() = synchronized(server.store.usage) { server.store.usage.toList() }
                .flatMap { JsonParser.parseString(it.body).asJsonArray.map { e -> e.asJsonObject } }
                .filter { it.get("event_action").asString == action }
                .map { e -> e.getAsJsonObject("event_data").entrySet().associate { it.key to it.value.toString().trim('"') } }
        waitFor(what = "$atLeast $action events") { read().size >= atLeast }
        return read()
    }

    private fun drag(flipView: FlipView, fromY: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to fromY, MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY)) {
            flipView.onTouchEvent(MotionEvent.obtain(time, time, action, 10f, y, 0))
        }
    }

    private fun signIn(uid: String, username: String?) {
        manager.user.setUserInfo(UserInfo().apply { userid = uid; this.username = username })
    }

    @Test
    fun opensOnHeaderAndItemPages() {
        val presenter = open()
        assertEquals(PageState.Type.HEADER, presenter.pages()[0].type)
        val header = presenter.flipView.currentView.findViewById(R.id.header_title_view) as TextView
        assertEquals("Technology", header.text.toString())
        presenter.flipView.setCurrentItem(1, true)
        val first = presenter.pages()[1].items[0]
        val title = presenter.flipView.currentView.findViewById(R.id.section_item_title) as TextView
        assertEquals(first.title, title.text.toString())
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun tabletScrubberFollowsFlipsAndMovesTheFlipView() {
        val presenter = open()
        val scrubber = presenter.flipView.rootView.findViewById(R.id.section_view_scrubber) as SectionScrubber
        presenter.flipView.setCurrentItem(1, true)
        assertEquals(1, scrubber.position)
        ScrubberListener(presenter.flipView).onScrubbed(2)
        assertEquals(2, presenter.flipView.currentItem)
        scrubber.getChildAt(0).performClick()
        assertEquals(0, presenter.flipView.currentItem)
    }

    @Test
    fun endOfFeedLoggedOnceAndRateMeInsertedWhenDue() {
        manager.sharedPreferences.edit().putInt(RateMeManager.PREF_FLIP_COUNT, RateMeManager.FLIPS_BEFORE_RATE_ME).commit()
        val presenter = open()
        flipToEnd(presenter.flipView)
        assertTrue(presenter.pages().any { it.type == PageState.Type.RATE_ME })
        presenter.flipView.setCurrentItem(0, true)
        flipToEnd(presenter.flipView)
        presenter.setActive(false, false)
        events("viewed")
        val ends = events("end_of_feed")
        assertEquals(1, ends.size)
        assertEquals("never_load_more", ends[0]["method"])
    }

    @Test
    fun pullToLoadMoreFetchesMoreAndPullToRefreshFetchesAgain() {
        addItems("topic/technology", 40)
        val presenter = open { it.pullToRefreshEnabled = true }
        val section = presenter.section
        controller.visible()
        idleMain()
        val flipView = presenter.flipView
        val height = flipView.height.toFloat()
        assertTrue(height > 0)
        flipToEnd(flipView)
        val loaded = section.feedItems.size
        drag(flipView, height * 0.9f, height * 0.1f)
        waitFor(what = "more items") { section.feedItems.size > loaded && !section.isFetching() }
        flipView.setCurrentItem(0, true)
        drag(flipView, height * 0.1f, height * 0.9f)
        assertTrue(section.isFetching())
        waitFor(what = "refetch") { !section.isFetching() }
    }

    @Test
    fun headerTitleOpensGuideAndItemTapOpensItem() {
        val presenter = open()
        (presenter.flipView.currentView.findViewById(R.id.header_title_view) as TextView).performClick()
        waitFor(what = "content guide") { ShadowDialog.getLatestDialog() != null }
        presenter.flipView.setCurrentItem(1, true)
        val itemView = presenter.flipView.currentView.findViewById(R.id.section_item_title).parent.parent as android.view.View
        itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SectionHostActivity::class.java.name, started.component!!.className)
        assertEquals((itemView.tag as FeedItem).id, started.getStringExtra("item_id"))
    }

    @Test
    fun enterAndViewedLoggedOnceEachWithBoundedTimeSpent() {
        val presenter = open()
        presenter.flipView.setCurrentItem(1, true)
        presenter.setActive(false, false)
        presenter.setActive(false, false)
        val viewed = events("viewed")[0]
        assertEquals("1", viewed["flip_count"])
        assertNotNull(viewed["time_spent"])
        presenter.setActive(true, false)
        SectionViewUsageTracker.viewUsage.post(SectionViewUsageTracker.ViewUsage(SectionViewUsageTracker.SectionFilter("topic/technology"), 13 * 3600_000L))
        presenter.destroy()
        presenter.destroy()
        val all = events("viewed", 2)
        assertEquals(2, all.size)
        assertNull(all[1]["time_spent"])
        assertEquals(2, events("enter", 2).size)
    }

    private fun deepLink(query: String): SectionHostActivity {
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://mags.example.com/open?sid=sid/magazine/builds&$query"))
        return Robolectric.buildActivity(SectionHostActivity::class.java, link.setClass(activity, SectionHostActivity::class.java)).setup().get()
    }

    @Test
    fun inviteWhileDeepLinked() {
        var host = deepLink("invite=invite-builds-1")
        idleMain()
        assertTrue(host.isFinishing)
        assertTrue(shadowOf(host).nextStartedActivity.getBooleanExtra(FlipboardManager.EXTRA_NEW_USER, false))
        signIn("1003", null)
        host = deepLink("invite=invite-builds-1")
        waitFor(what = "confirm") { host.supportFragmentManager.findFragmentByTag("create_for_invite") != null }
        signIn("1003", "carol")
        deepLink("invite=invite-builds-1")
        waitFor(what = "contributor") { server.store.section("sid/magazine/builds").contributors.contains("1003") }
    }

    @Test
    fun hiddenGroupDropsItsPages() {
        val group = Store.Item().apply { id = "grp"; type = "group"; title = "A group"; items = listOf(Store.Item().apply { id = "g1"; title = "In group" }) }
        server.store.section("topic/technology").items.add(0, group)
        val presenter = open()
        val groupItem = presenter.pages().first { it.type == PageState.Type.GROUP }.parentItem!!
        manager.user.changes.post(AccountManager.GroupChanged(groupItem))
        idleMain()
        assertFalse(presenter.pages().any { it.type == PageState.Type.GROUP })
        assertEquals("Hidden", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun menuItemsReachTheirScreensAndTheServer() {
        signIn("1002", "bob")
        waitFor(what = "sync") { manager.user.magazines.isNotEmpty() }
        val presenter = open("sid/magazine/builds", "magazine")
        val menu = (presenter.flipView.currentView.findViewById(R.id.section_header_toolbar) as android.support.v7.widget.Toolbar).menu
        fun click(id: Int) = assertTrue(presenter.onMenuItemClick(menu.findItem(id)))
        for ((id, screen) in listOf(R.id.section_open_search to SearchTabletActivity::class.java,
                R.id.section_open_content_drawer to ContentDrawerTabletActivity::class.java,
                R.id.section_item_prominence_override to SettingsDensityActivity::class.java)) {
            click(id)
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        click(R.id.section_share_section)
        waitFor(what = "share") { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http"))
        val profile = SectionPresenter("home_carousel", true, Section("profile/alice", "profile", "Alice", null, null, false).apply { feed.userid = "1001" },
                null, true, false, false, false, false) { activity }
        profile.onMenuItemClick(menu.findItem(R.id.section_block_user_toggle))
        profile.onMenuItemClick(menu.findItem(R.id.section_report_user))
        waitFor(what = "block and report") { server.store.blocks["1002"]?.contains("1001") == true && server.store.reports.isNotEmpty() }
        click(R.id.section_flip_into)
        waitFor(what = "magazine list") { ShadowDialog.getLatestDialog() != null }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, 0, 0)
        waitFor(what = "flip") { server.store.section("sid/magazine/builds").items.size > 1 }
        presenter.flipView.setCurrentItem(1, true)
        click(R.id.section_to_top)
        assertEquals(0, presenter.flipView.currentItem)
    }

    @Test
    fun saveAndRestoreThePageAndReportABadIndex() {
        addItems("topic/technology", 12)
        val first = open()
        first.flipView.setCurrentItem(2, true)
        val state = first.saveState()!!
        first.destroy()
        assertEquals(2, open(state = state, section = first.section).flipView.currentItem)
        state.putInt("section_page_index", 99)
        assertEquals(0, open(state = state, section = first.section).flipView.currentItem)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Restored page index doesn't exist") })
    }
}
