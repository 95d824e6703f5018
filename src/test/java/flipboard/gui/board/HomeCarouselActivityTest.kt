package flipboard.gui.board

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SectionHostActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.create_magazine.CreateMagazineActivity
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity.NavTarget
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    @get:Rule
    val server = LocalServerRule()

    private val manager get() = FlipboardManager.instance

    private fun signIn(uid: String = "1001") {
        manager.user.setUserInfo(UserInfo().apply { userid = uid })
        waitFor(what = "sign-in") { manager.user.isSetUp }
    }

    private fun launch(target: NavTarget? = null, state: Bundle? = null, minPages: Int = 6): ActivityController<HomeCarouselActivity> {
        val intent = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test", target)
        val controller = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup(state)
        waitFor(what = "the sections") { controller.get().homeCarouselPagerAdapter.count >= minPages }
        return controller
    }

    private val HomeCarouselActivity.pager get() = findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
    private val HomeCarouselActivity.shownId get() = getCurrentSection()?.tocSection?.remoteid
    private fun HomeCarouselActivity.headerButton(i: Int) = findViewById<ViewGroup>(R.id.home_carousel_header).getChildAt(i)
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).find(type) }.firstOrNull() }
    private fun HomeCarouselActivity.sheet() = peekSheet.sheetView

    /** Taps the topic tile with [title] on the board-creation page. */
    private fun HomeCarouselActivity.tapTile(title: String) {
        pager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
        val tiles = pager.find(BoardsRecyclerView::class.java)!!
        waitFor(what = "tile $title") { (0 until tiles.childCount).any { (tiles.getChildAt(it) as TextView).text == title } }
        (0 until tiles.childCount).map { tiles.getChildAt(it) as TextView }.first { it.text == title }.performClick()
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun opensOnTheSectionsThenTheCreationPage() {
        signIn()
        val a = launch().get()
        val adapter = a.homeCarouselPagerAdapter
        assertEquals(listOf("auth/cover", "topic/technology", "topic/science", "sid/magazine/garden", "pub/daily-circuit"),
                (0 until 5).map { adapter.getSection(it)!!.tocSection.remoteid })
        assertTrue(adapter.pages.last() is HomeCarouselPage.CreateBoard && a.getPageName() == "home_carousel_section")
        assertEquals(HOME_PAGE_POSITION, a.pager.currentItem)
        assertEquals(6, a.findViewById<ViewGroup>(R.id.home_carousel_title_slider).childCount)

        assertEquals("topic/science", launch(NavTarget.SectionNavTarget("topic/science")).get().shownId)
        assertEquals(5, launch(NavTarget.LastPageTarget()).get().pager.currentItem)
        for (target in listOf(NavTarget.NotificationsTarget(), NavTarget.TocTarget(), NavTarget.PersonalTarget())) {
            assertTrue(launch(target).get().peekSheet.isSheetShowing)
        }
    }

    @Test
    fun headerOpensScreensAndSheets() {
        signIn()
        val a = launch().get()
        a.headerButton(6).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.headerButton(5).performClick()
        assertEquals(SearchTabletActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        a.headerButton(3).performClick()
        val list = a.sheet()!!.find(RecyclerView::class.java)!!
        waitFor(what = "notifications") { list.adapter!!.itemCount == 3 }
        a.headerButton(2).performClick()
        assertNotNull(a.sheet()!!.findViewById(R.id.search_view_input))
        a.headerButton(4).performClick()
        assertNotNull(a.sheet()!!.findViewById(R.id.sheet_refresh_button))
        a.headerButton(1).performClick()
        assertEquals("Alice Rivera", a.sheet()!!.findViewById<TextView>(R.id.profile_sheet_name).text)

        a.pager.currentItem = 3
        a.headerButton(0).performClick()
        assertEquals(HOME_PAGE_POSITION, a.pager.currentItem)
    }

    @Test
    fun backClosesTheSheetThenGoesHomeThenLeaves() {
        signIn()
        val a = launch(NavTarget.SectionNavTarget("topic/science")).get()
        a.headerButton(4).performClick()
        a.onBackPressed()
        assertFalse(a.peekSheet.isSheetShowing)
        assertEquals("topic/science", a.shownId)
        a.onBackPressed()
        assertEquals(HOME_PAGE_POSITION, a.pager.currentItem)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun anonymousTopicPromptsLoginThenRetries() {
        val c = launch(minPages = 2)
        val a = c.get()
        a.tapTile("Cooking")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(1337, started.requestCode)
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        login.findViewById<EditText>(R.id.account_login_username).setText("alice")
        login.findViewById<EditText>(R.id.account_login_password).setText("garden-path")
        login.findViewById<View>(R.id.account_login_button).performClick()
        waitFor(what = "login") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        c.pause().resume()
        waitFor(what = "the board") { server.user("alice").sections.any { it.startsWith("sid/board/") } }
    }

    @Test
    fun topicMakesABoardThenPersonalizesAndUnlocksOnboarding() {
        signIn()
        manager.sharedPreferences.edit().putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2).commit()
        val c = launch()
        val a = c.get()
        assertFalse(a.findViewById<View>(R.id.home_carousel_header).isEnabled)
        a.tapTile("Cooking")
        waitFor(what = "the board in the carousel") { a.homeCarouselPagerAdapter.count == 7 }
        val boardId = server.user("alice").sections.first { it.startsWith("sid/board/") }
        c.pause().resume()
        waitFor(what = "personalizer") { a.shownId == boardId && ShadowDialog.getLatestDialog()?.isShowing == true }
        latestAlert().cancel()
        waitFor(what = "add-another prompt") { latestAlert().isShowing && a.pager.currentItem == 7 }
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(a.findViewById<View>(R.id.home_carousel_header).isEnabled)

        a.tapTile("Cooking")
        waitFor(what = "duplicate dialog") { a.supportFragmentManager.findFragmentByTag("duplicate_board") is AlertDialogFragment }
    }

    @Test
    fun createdMagazineIsShownInTheCarousel() {
        signIn()
        val a = launch().get()
        a.tapTile("Custom board")
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(1338, started.requestCode)
        val create = Robolectric.buildActivity(CreateMagazineActivity::class.java, started.intent).setup().get()
        create.findViewById<EditText>(R.id.create_magazine_title).setText("Bike Trips")
        create.findViewById<View>(R.id.create_magazine_submit).performClick()
        waitFor(what = "magazine") { create.isFinishing }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(create).resultIntent)
        waitFor(what = "slide to the magazine") { a.getCurrentSection()?.title() == "Bike Trips" }
    }

    @Test
    fun itemActionsGiveFeedbackAndMutingCanBeUndone() {
        signIn()
        val a = launch().get()
        val item = FeedItem().apply { sourceDomain = "circuit.example.net" }
        manager.user.onItemAction(User.ItemAction.DISINTEREST, item)
        assertEquals("Thanks for your feedback", a.getToastContainer().find(TextView::class.java)?.text?.toString())
        manager.user.onItemAction(User.ItemAction.MUTED_ITEM, item)
        assertTrue(manager.user.isHidden(item))
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(manager.user.isHidden(item))
    }

    @Test
    fun reloadKeepsThePositionAndRefreshesAtMostEvery15Minutes() {
        signIn()
        lastSectionListRefreshTime = Long.MIN_VALUE / 2
        val a = launch(NavTarget.SectionNavTarget("topic/science")).get()
        val refreshed = lastSectionListRefreshTime
        assertTrue(refreshed > 0)
        manager.user.moveSection(2, 4)
        waitFor(what = "reload") { a.homeCarouselPagerAdapter.getSection(4)?.tocSection?.remoteid == "topic/science" }
        assertEquals(4, a.pager.currentItem)
        a.pager.setCurrentItem(5, false)
        manager.user.moveSection(4, 1)
        waitFor(what = "reload") { a.homeCarouselPagerAdapter.getSection(1)?.tocSection?.remoteid == "topic/science" }
        assertEquals(5, a.pager.currentItem)
        launch()
        assertEquals(refreshed, lastSectionListRefreshTime)
    }

    @Test
    fun savedStateIsRestoredOnlyWhileYoung() {
        signIn()
        val first = launch(NavTarget.SectionNavTarget("topic/science"))
        val state = Bundle()
        first.saveInstanceState(state)
        assertEquals("topic/science", launch(state = Bundle(state)).get().shownId)
        state.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime() - 31 * 60 * 1000L)
        assertEquals("auth/cover", launch(state = state).get().shownId)
    }

    @Test
    fun headerScrollingAwayLoadsFollowDiscoveryPublishers() {
        signIn()
        val a = launch(NavTarget.SectionNavTarget("topic/technology")).get()
        val flipView = a.homeCarouselPagerAdapter.currentFlipView!!
        waitFor(what = "pages") { (flipView.adapter?.count ?: 0) > 1 }
        flipView.setCurrentItem(1)
        waitFor(what = "publishers") { a.getCurrentSection()!!.followDiscoveryItems.size == 2 }
    }

    @Test
    fun legacyHomeHandsOverToTheTocHome() {
        manager.homeLayout = FlipboardManager.HomeLayout.TOC
        val a = Robolectric.buildActivity(HomeCarouselActivity::class.java,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test", null)).setup().get()
        assertTrue(a.isFinishing)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(SectionHostActivity::class.java.name, next.component!!.className)
        val home = Robolectric.buildActivity(SectionHostActivity::class.java, next).setup().get()
        assertFalse(home.isFinishing)
        assertNotNull(home.getContentView().find(RecyclerView::class.java))
    }
}
