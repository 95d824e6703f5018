/*
 * Exercises the service layer under Robolectric against a local server that LocalServerRule starts
 * fresh for each test: section identity, loading sections at sign-in, reordering, fetching,
 * adding, config lookups and the launch screen. Every test reaches shared state through the
 * FlipboardManager.instance singleton. signIn sets user info on that singleton's user and then
 * blocks in waitFor until the user is set up. Where results arrive on other threads, a test
 * subscribes before it acts and waits afterwards; section order is compared through the remote ids
 * that ids() returns.
 */
package flipboard.service

import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.SectionRepository
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import flipboard.toolbox.SectionsObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @get:Rule
    val server = LocalServerRule()

    /**
     * A getter rather than a stored value, so each use reads whatever instance the singleton holds
     * at that moment.
     */
    private val manager get() = FlipboardManager.instance

    /**
     * Gives the user info nothing but a userid, then idles the main looper until isSetUp holds, so
     * callers see sections that have been loaded.
     */
    private fun signIn(uid: String): User {
        val user = manager.user
        user.setUserInfo(UserInfo().apply { userid = uid })
        waitFor(what = "the user's state") { user.isSetUp }
        return user
    }

    /**
     * Order assertions compare remote ids alone, so titles and other fields cannot make them fail.
     */
    private fun ids(sections: List<Section>) = sections.map { it.tocSection.remoteid }

    @Test
    fun sectionsMatchByRemoteId() {
        // The two sections come from different constructors and have different titles but the same
        // remote id, so the equality and set lookup below rest on the remote id alone.
        val a = Section(TocSection("topic/science", "Science", null, "topic"))
        val b = Section("topic/science", "topic", "Other title", null, null, false)
        assertTrue(a.isSameSection(b) && a == b && setOf(a).contains(b))
        assertTrue(a.matchesId("topic/science"))
        // A null id matches no section.
        assertFalse(a.matchesId("topic/technology") || a.matchesId(null))
        assertSame(a.tocSection, a.meta)
        assertSame(a.feed, a.info)
    }

    @Test
    fun signInLoadsSectionsWithCoverFirst() {
        // Nullable so the assertion fails both when the observer saw a user who was not ready and
        // when it never ran.
        var readyAtReset: Boolean? = null
        // Registered before sign-in so it sees the sections event; it records isReady at the
        // moment the event fires.
        manager.addSectionsObserver(object : SectionsObserver<FlipboardManager, FlipboardManager.SectionsEvent, Any>() {
            override fun onEvent(manager: FlipboardManager?, event: FlipboardManager.SectionsEvent?, argument: Any?) {
                readyAtReset = manager!!.user.isReady
            }
        })
        val user = signIn("1001")
        assertEquals(true, readyAtReset)
        assertEquals(listOf(Section.DEFAULT_SECTION_ID, "topic/technology", "topic/science", "sid/magazine/garden", "pub/daily-circuit"),
                ids(user.sections))
        assertTrue(user.sections[0].isCover && user.isReady && !user.isAnonymous)
        assertSame(user, manager.getCurrentAccount())
    }

    @Test
    fun moveSectionPostsOneChange() {
        val user = signIn("1001")
        val events = ArrayList<User.Event>()
        val subscription = user.eventBus.events(User.Message.SECTIONS_CHANGED).subscribe { events.add(it) }
        // Removes index 1 and inserts it at index 3: [D, tech, sci, garden, daily] becomes [D,
        // sci, garden, daily], then [D, sci, garden, tech, daily].
        user.moveSection(1, 3)
        // Unsubscribing before the asserts limits the count to events the move posted; exactly one
        // is expected.
        subscription.unsubscribe()
        assertEquals(listOf(Section.DEFAULT_SECTION_ID, "topic/science", "sid/magazine/garden", "topic/technology", "pub/daily-circuit"),
                ids(user.sections))
        assertEquals(1, events.size)
    }

    @Test
    fun fetchPostsStartRefreshEnd() {
        val section = Section(TocSection("topic/technology", null, null, "topic"))
        val events = ArrayList<String>()
        // Records event class names in arrival order, so the assertion checks the sequence as well
        // as the set.
        section.itemEventBus.events().subscribe { events.add(it.javaClass.simpleName) }
        SectionFetcher.fetch(section, false)
        // isFetching is already true when fetch returns, even though the network work finishes
        // later.
        assertTrue(section.isFetching)
        waitFor(what = "the fetch") { !section.isFetching }
        assertEquals(listOf("FetchStart", "Refresh", "FetchEnd"), events)
        assertEquals(3, section.feedItems.size)
        assertEquals("Technology", section.title())
        assertTrue(section.lastFetchTime > 0)

        // A fresh section is left alone by a fetch that only wants stale ones.
        SectionFetcher.fetch(section, true)
        // lastFetchTime was just set, so a fetch limited to stale sections returns without
        // starting.
        assertFalse(section.isFetching)
    }

    @Test
    fun failedFetchPostsError() {
        // The test expects the server to answer this id with an error.
        val section = Section(TocSection("topic/none", null, null, "topic"))
        val events = ArrayList<String>()
        section.itemEventBus.events().subscribe { events.add(it.javaClass.simpleName) }
        SectionFetcher.fetch(section, false)
        waitFor(what = "the fetch") { !section.isFetching }
        assertEquals(listOf("FetchStart", "FetchError"), events)
        // A failed fetch marks the section tap-to-reload and leaves lastFetchTime at zero.
        assertTrue(section.tapToReload && section.lastFetchTime == 0L)
    }

    @Test
    fun addSectionRejectsDuplicates() {
        signIn("1002")
        var error: Throwable? = null
        // The cover is already among user 1002's sections; the rejection arrives during subscribe,
        // which is why error is checked without waiting.
        SectionRepository.addSection(Section(TocSection("auth/cover", null, null, "cover")), "test")
                .subscribe({}, { error = it })
        assertTrue(error is DuplicateBoardException)

        var added: Section? = null
        val section = Section(TocSection("topic/travel", "Travel", null, "topic"))
        // Success comes back asynchronously, hence the waitFor on the next line.
        SectionRepository.addSection(section, "test").subscribe { added = it }
        waitFor(what = "the added section") { added != null }
        assertSame(section, manager.user.findSection("topic/travel"))
        // A section added through the repository is left with nothing to sync.
        assertFalse(section.needsSync())
    }

    @Test
    fun configAndPreferences() {
        assertSame(ConfigManager.getAppConfig(), FeatureFlags.get())
        assertSame(ConfigLoader.getSettings(), ExperimentConfigManager.getConfig())
        // The usage host is built from the base URL that the rule stored in settings.
        assertEquals(server.baseUrl + "/v1/usage", ConfigService.getConfig().UsageV2Host)
        assertSame(manager.sharedPreferences, FlipboardManager.getPreferences())
        // The device ids are kept: a new manager reads the same ones.
        val udid = manager.udid
        // A second manager built on the same application reads the stored udid instead of making a
        // new one.
        assertEquals(udid, FlipboardManager(RuntimeEnvironment.getApplication()).udid)
    }

    @Test
    fun launchActivityHandsExtrasOn() {
        val intent = LaunchActivity.createIntent(RuntimeEnvironment.getApplication()).putExtra("launch_from", "widget")
        // setup() runs the activity through its lifecycle, and the launch logic runs during it.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        // nextStartedActivity is the intent the activity started, taken from the application's
        // shadow.
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component!!.className)
        assertEquals("widget", next.getStringExtra("launch_from"))
        // The launch screen finishes itself once it has handed off.
        assertTrue(activity.isFinishing)
    }
}
