/*
 * Exercises HomeCarouselActivity against the local test server: launch targets, header taps that
 * open sheets, search results, board and magazine creation, item feedback, saved-state restore and
 * section refreshing. Most tests sign in first and launch through launch. That helper builds the
 * activity from createIntent and waits until the pager adapter holds enough pages. Extension
 * helpers read the pager, the current section id and the open sheet, and the find helper searches
 * a view tree for a class. Results of started activities are passed back by hand with
 * receiveResult, using the started intent.
 */
package flipboard.gui.board

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.*
import flipboard.app.R
import flipboard.create_magazine.CreateMagazineActivity
import flipboard.gui.board.HomeCarouselActivity.NavTarget
import flipboard.gui.search.SearchResultAdapter
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.testing.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    @get:Rule val server = LocalServerRule()
    private val user get() = FlipboardManager.instance.user

    /**
     * Waits until the user is fully set up, so sections exist before any launch.
     */
    private fun signIn() = user.setUserInfo(UserInfo().apply { userid = "1001" }).also { waitFor { user.isSetUp } }
    /**
     * The pages argument is a minimum. Launching returns once the adapter count reaches it, and a
     * restored state is passed to setup when given.
     */
    private fun launch(t: NavTarget? = null, state: Bundle? = null, pages: Int = 6) = buildActivity(HomeCarouselActivity::class.java,
            HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test", t)).let { if (state == null) it.setup() else it.setup(state) }
            .also { c -> waitFor { c.get().homeCarouselPagerAdapter.count >= pages } }
    private val HomeCarouselActivity.pager get() = findViewById<ViewPager>(R.id.home_carousel_viewpager)
    /**
     * Null when no section is current, which the equality checks treat as a mismatch.
     */
    private val HomeCarouselActivity.shown get() = getCurrentSection()?.tocSection?.remoteid
    private fun HomeCarouselActivity.tap(i: Int) = findViewById<ViewGroup>(R.id.home_carousel_header).getChildAt(i).performClick()
    private fun Activity.started() = shadowOf(this).nextStartedActivityForResult
    private fun Activity.fill(vararg t: Pair<Int, String>) = t.forEach { findViewById<EditText>(it.first).setText(it.second) }
    private val HomeCarouselActivity.sheet get() = peekSheet.getSheetView()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The click's effects are posted to the main looper, so it is idled before the caller checks
     * them.
     */
    private fun press(button: Int) = dialog().getButton(button).performClick().also { idleMain() }
    /**
     * Depth-first and self-inclusive: the view itself matches first, then children in index order.
     * Returns null when nothing in the tree is of that class.
     */
    private fun <T : View> View.find(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).find(c) }.firstOrNull() }

    private fun HomeCarouselActivity.tapTile(title: String) {
        // Board tiles live on the last page, so the pager jumps there without animation.
        pager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
        val tiles = pager.find(BoardsRecyclerView::class.java)!!
        // Tiles are read fresh on each call, because the list fills in after the page is shown.
        val tile = { (0 until tiles.childCount).map { tiles.getChildAt(it) as TextView }.firstOrNull { it.text == title } }
        waitFor { tile() != null }
        tile()!!.performClick()
    }

    @Test fun opensTargetsSheetsBack() {
        signIn()
        // A signed-in launch opens on the cover section, and the sixth page is the create-board
        // page.
        assertTrue(launch().get().let { it.shown == "auth/cover" && it.homeCarouselPagerAdapter.pages[5] is HomeCarouselPage.CreateBoard })
        assertEquals(5, launch(NavTarget.LastPageTarget()).get().pager.currentItem)
        // Each of these targets opens with the sheet already showing.
        for (t in listOf(NavTarget.NotificationsTarget(), NavTarget.TocTarget(), NavTarget.PersonalTarget())) assertTrue(launch(t).get().peekSheet.isSheetShowing)
        val a = launch(NavTarget.SectionNavTarget("topic/science")).get()
        // Header children by index: 6 starts settings, 3 opens a three-item list sheet, 2 search,
        // 1 the profile, and 4 leaves a sheet open for the back test.
        a.tap(6)
        assertEquals(SettingsActivity::class.java.name, a.started().intent.component!!.className)
        a.tap(3)
        waitFor { a.sheet.find(RecyclerView::class.java)!!.adapter!!.itemCount == 3 }
        a.tap(2)
        assertNotNull(a.sheet.findViewById(R.id.search_view_input))
        a.tap(1)
        assertEquals("Alice Rivera", a.sheet.findViewById<TextView>(R.id.profile_sheet_name).text)
        a.tap(4)
        // The first back closes the sheet, the second returns to the cover, and only the third
        // finishes the activity.
        a.onBackPressed()
        assertTrue(!a.peekSheet.isSheetShowing && a.shown == "topic/science")
        a.onBackPressed()
        assertTrue(a.shown == "auth/cover" && !a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun searchRowsOpenTheirSectionAndSeeAll() {
        signIn()
        val a = launch().get()
        a.tap(2)
        // The Enter key event alone starts the search.
        a.sheet.findViewById<EditText>(R.id.search_view_input).apply { setText("e") }.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Results are shown in the flipper's third child.
        val rows = (a.sheet.findViewById<ViewFlipper>(R.id.search_view_result_view_flipper).getChildAt(2) as RecyclerView).adapter as SearchResultAdapter
        // Binds position i into a new holder and clicks it, so a row can be tapped whether or not
        // it has been laid out.
        val tap = { i: Int -> rows.createViewHolder(a.pager, rows.getItemViewType(i)).also { rows.bindViewHolder(it, i) }.itemView.performClick() }
        waitFor { rows.itemCount > 0 }
        tap(rows.items.indexOfFirst { it.title == "Gadget Desk" })
        val opened = buildActivity(SectionHostActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("pub/gadget-desk" to "Gadget Desk", opened.presenter!!.section.let { it.tocSection.remoteid to it.title() })
        // Tapping the see-all row loads the full list in place of the first results.
        tap(rows.items.indexOfFirst { it.feedType == SearchResultItem.FEED_TYPE_MORE })
        waitFor { "Kitchen Table" in rows.items.map { it.title } }
        assertEquals(listOf("Sources", "The Daily Circuit", "Gadget Desk", "Lab Notes Weekly", "Kitchen Table"), rows.items.map { it.title })
    }

    @Test fun topicBoardAfterLogin() {
        // No sign-in happens here, and with this onboarding pref only two pages are awaited at
        // launch.
        FlipboardManager.instance.sharedPreferences.edit().putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2).commit()
        val c = launch(pages = 2)
        val a = c.get()
        val header = a.findViewById<View>(R.id.home_carousel_header)!!
        a.tapTile("Cooking")
        // Confirming the board prompt starts the account login for result.
        press(AlertDialog.BUTTON_POSITIVE)
        val login = a.started()
        val l = buildActivity(AccountLoginActivity::class.java, login.intent).setup().get()
        l.fill(R.id.account_login_username to "alice", R.id.account_login_password to "garden-path")
        l.findViewById<View>(R.id.account_login_button).performClick()
        waitFor { l.isFinishing }
        shadowOf(a).receiveResult(login.intent, shadowOf(l).resultCode, null)
        // The header stays disabled while the board creation is pending.
        assertFalse(header.isEnabled)
        // Each pause and resume moves creation forward: first the new board page appears, giving 7
        // pages, then the pager shows it along with a dialog.
        c.pause().resume()
        waitFor { a.homeCarouselPagerAdapter.count == 7 }
        c.pause().resume()
        waitFor { a.shown!!.startsWith("sid/board/") && ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().cancel()
        // Cancelling does not dismiss it for good. The dialog shows again with the pager on the
        // new board's page.
        waitFor { dialog().isShowing && a.pager.currentItem == 6 }
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(header.isEnabled)
        a.tapTile("Cooking")
        // Choosing the same topic again shows the duplicate-board dialog.
        waitFor { a.supportFragmentManager.findFragmentByTag("duplicate_board") != null }
        // With the server stopped, creating another board shows the error dialog.
        server.server.stop()
        a.tapTile("Travel")
        waitFor { a.supportFragmentManager.findFragmentByTag("error_creating_board") != null }
    }

    @Test fun magazineResult() {
        signIn()
        val a = launch().get()
        a.tapTile("Custom board")
        val create = a.started()
        val m = buildActivity(CreateMagazineActivity::class.java, create.intent).setup().get()
        m.fill(R.id.create_magazine_title to "Bike Trips")
        m.findViewById<View>(R.id.create_magazine_submit).performClick()
        // The result comes back once the home screen holds the new section, as after a screen change.
        waitFor { m.isFinishing && a.homeCarouselPagerAdapter.count == 7 }
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(m).resultIntent)
        waitFor { a.getCurrentSection()?.title() == "Bike Trips" }
    }

    @Test fun itemActions() {
        signIn()
        val a = launch().get()
        val item = FeedItem().apply { sourceDomain = "circuit.example.net" }
        // Muting by source domain asks first, and the negative button leaves the item visible.
        user.onItemAction(User.ItemAction.MUTED_ITEM, item)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(user.isHidden(item))
        user.onItemAction(User.ItemAction.DISINTEREST, item)
        // Feedback confirmation appears as a view in the activity's toast container rather than as
        // a system toast.
        waitFor { a.getToastContainer().find(TextView::class.java)?.text == "Thanks for your feedback" }
    }

    @Test fun reloadRefreshAndStateAge() {
        signIn()
        // A value far in the past forces a list refresh on launch. Halving keeps a subtraction
        // from now from overflowing.
        lastSectionListRefreshTime = Long.MIN_VALUE / 2
        val c = launch(NavTarget.SectionNavTarget("topic/science"))
        val a = c.get()
        val refreshed = lastSectionListRefreshTime
        // The pager follows the shown section when it moves from index 2 to index 4.
        user.moveSection(2, 4)
        waitFor { a.pager.currentItem == 4 && a.shown == "topic/science" }
        val flip = a.homeCarouselPagerAdapter.currentFlipView!!
        waitFor { (flip.adapter?.count ?: 0) > 1 }
        flip.setCurrentItem(1)
        // The restored state is passed as a copy each time, so the original can be reused and then
        // changed.
        val state = Bundle().also { c.saveInstanceState(it) }
        launch(state = Bundle(state)).get().let { assertTrue(it.shown == "topic/science" && it.homeCarouselPagerAdapter.currentFlipView!!.currentItem == 1) }
        a.pager.setCurrentItem(5, false)
        // Moving a section that is not shown leaves the pager on the same index, 5.
        user.moveSection(4, 1)
        waitFor { a.homeCarouselPagerAdapter.getPosition("topic/science") == 1 }
        assertEquals(5, a.pager.currentItem)
        assertEquals("topic/science", launch(state = Bundle(state)).get().shown)
        // The list was refreshed once, at the first launch, and the launches from saved state did
        // not refresh it again.
        assertTrue(refreshed > 0 && refreshed == lastSectionListRefreshTime)
        // At 31 minutes old the saved section is ignored and the launch falls back to the cover.
        state.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime() - 31 * 60 * 1000L)
        assertEquals("auth/cover", launch(state = state).get().shown)
    }

    @Test fun refreshStaleSections() {
        signIn()
        val now = SystemClock.elapsedRealtime()
        // The three sections after the first are aged 16 minutes. The third is then set back to 12
        // minutes.
        val (given, stale, fresh) = user.sections.drop(1).take(3).onEach { it.lastRefreshTime = now - 16 * 60_000L }
        fresh.lastRefreshTime = now - 12 * 60_000L
        HomeCarouselActivity.refreshSection(given)
        waitFor { stale.lastRefreshTime >= now }
        // Reads the decoded sectionid parameter of every feed request the server received.
        val fed = server.server.requests.filter { "sections/feed" in it }.map { Uri.decode(it.substringAfter("sectionid=").substringBefore('&')) }
        // Only the stale section other than the one passed in is fetched. The 12-minute section
        // counts as fresh.
        assertEquals(listOf(true, false, false), listOf(stale, given, fresh).map { it.tocSection.remoteid in fed })
    }

    @Test fun followDiscovery() {
        signIn()
        val a = launch(NavTarget.SectionNavTarget("topic/technology")).get()
        val flip = a.homeCarouselPagerAdapter.currentFlipView!!
        waitFor { (flip.adapter?.count ?: 0) > 1 }
        flip.setCurrentItem(1)
        // Flipping to the second page of this section is expected to bring two follow suggestions.
        waitFor { a.getCurrentSection()!!.followDiscoveryItems.size == 2 }
    }

    @Test fun legacyHome() {
        // With the TOC layout the carousel finishes at once and hands off to SectionHostActivity,
        // which shows a RecyclerView.
        FlipboardManager.instance.homeLayout = FlipboardManager.HomeLayout.TOC
        val a = buildActivity(HomeCarouselActivity::class.java).setup().get()
        assertTrue(a.isFinishing)
        assertNotNull(buildActivity(SectionHostActivity::class.java, shadowOf(a).nextStartedActivity).setup().get().window.decorView.find(RecyclerView::class.java))
    }
}
