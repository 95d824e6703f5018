/*
 * Checks FlapClient, taken from the manager singleton, against the local server, blocking on each
 * Observable with toBlocking().first() or capturing errors with test(). JUnit runs the rule's
 * before() ahead of @Before, so the base URL already points at the server when the uid is set.
 * Each test checks both what the client returns and what the server's store now holds. One test
 * repoints the base URL setting at a second server in the middle of the test to show that the
 * setting is read again for every request.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import flipboard.model.TocSection
import flipboard.server.LocalServer
import flipboard.testing.LocalServerRule
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlapClientTest {

    @get:Rule
    val server = LocalServerRule()

    /**
     * Read through the singleton on each use instead of being held by the test.
     */
    private val client: FlapClient
        get() = FlipboardManager.instance.flapClient

    @Before
    fun signIn() {
        // Requests then carry userid 1001, which the server maps to its seed user.
        FlipboardManager.instance.user.setUid("1001")
    }

    @Test
    fun refreshUserStateReadsTheUsersSectionsCoverFirst() {
        // The first element of the returned sections is the cover, and the whole list, cover
        // included, equals the server user's section list.
        val state = client.refreshUserState().toBlocking().first()
        assertEquals("auth/cover", state.sections[0].remoteid)
        assertEquals(server.user("alice").sections, state.sections.map { it.remoteid })
        assertEquals("alice", state.userInfo.get().username)
    }

    @Test
    fun theBaseUrlIsReadForEveryRequest() {
        // Port 0 lets the system choose a free port.
        val other = LocalServer.start(0)
        try {
            // The client already exists when the setting changes, so the request reaching the
            // other server shows the URL is not cached.
            RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
                    .edit().putString("server_baseurl", other.baseUrl()).commit()
            client.network.getNotifications().toBlocking().first()
            // The store records request lines as method, path and query.
            assertTrue(other.requests.any { it.startsWith("GET /v1/social/notifications?userid=1001") })
            assertTrue(server.server.requests.none { it.contains("notifications") })
        } finally {
            // The second server is stopped even when an assertion fails.
            other.stop()
        }
    }

    @Test
    fun createBoardStoresTheBoardAndRefusesASecondOneForTheTopic() {
        val board = client.createBoard("Science", "science", listOf("topic/science")).toBlocking().first().board
        // The new board's id is added to the user's sections, and it holds as many items as the
        // topic it was made from.
        assertTrue(server.user("alice").sections.contains(board.remoteid))
        assertEquals(server.store.section("topic/science").items.size, server.store.section(board.remoteid).items.size)
        // test() captures the error instead of throwing, so a second board for the same topic can
        // be checked for DuplicateBoardException.
        val second = client.createBoard("Science again", "science", listOf("topic/science")).test()
        second.assertError(DuplicateBoardException::class.java)
    }

    @Test
    fun syncSectionAddsALocalSectionOnTheServer() {
        val section = Section(TocSection("topic/photography", "Photography", null, "topic"))
        // A section known only locally is appended on the server, and the state returned ends with
        // it as well.
        val state = client.syncSection(section).toBlocking().first()
        assertEquals("topic/photography", server.user("alice").sections.last())
        assertEquals("topic/photography", state.sections.last().remoteid)
    }

    @Test
    fun aShortUrlIsReusedUnlessRefreshed() {
        // Built without setup(); the bare instance is enough to serve as the context.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val first = client.getShortUrl(activity, "topic/science", "Science", null, false).toBlocking().first()
        val again = client.getShortUrl(activity, "topic/science", "Science", null, false).toBlocking().first()
        val fresh = client.getShortUrl(activity, "topic/science", "Science", null, true).toBlocking().first()
        assertEquals(first, again)
        assertNotEquals(first.second, fresh.second)
        // Two links exist: the first call made one, the repeated call reused it, and the refresh
        // made another, all pointing at the same section.
        assertEquals(2, server.store.shortLinks.size)
        assertTrue(server.store.shortLinks.values.all { it == "topic/science" })
    }

    @Test
    fun autosuggestKeepsTitlesStartingWithTheInput() {
        val result = client.search("te", "autosuggest").toBlocking().first()
        // The results are flattened across the result categories; only Technology begins with the
        // input.
        assertEquals(listOf("Technology"), result.stream.flatMap { it.searchResultItems }.map { it.title })
    }

    /** Each path FlapService builds (path + "/" + uid + common parameters) reaches a route of the server. */
    @Test
    fun flapServicePathsAreServed() {
        val flap = FlipboardManager.instance.flapService
        val user = FlipboardManager.instance.user
        val http = OkHttpClient()
        val paths = listOf("/v1/flipboard/login", "/v1/flipboard/loginWithToken", "/v1/users/xauthLogin",
                "/v1/flipboard/updateAccountProfile", "/v1/flipboard/removeService", "/v1/users/getApiToken",
                "/v1/users/convertToken", "/v1/users/services", "/v1/users/nytimesCallback", "/v1/social/commentary",
                "/v1/social/compose", "/v1/social/shareWithComment", "/v1/social/share", "/v1/social/like",
                "/v1/social/unlike", "/v1/social/save", "/v1/social/read", "/v1/social/unread", "/v1/social/followers",
                "/v1/social/follows", "/v1/social/suggestedFollows", "/v1/social/suggestedFollowsFromEmail",
                "/v1/social/getMyShareLists", "/v1/social/subsections", "/v1/flipboard/uploadImage",
                "/v1/curator/createMagazine", "/v1/curator/editMagazine", "/v1/curator/destroyMagazine",
                "/v1/social/destroy", "/v1/curator/removeContributor", "/v1/social/reserveURL",
                "/v1/users/sourceMagazineURL", "/v1/social/sectionSearch")
        for (path in paths) {
            // use() closes each response; any code other than 404 passes, because only the route's
            // existence is being checked.
            val code = http.newCall(Request.Builder().url(flap.buildApiUrl(path, user)).build()).execute().use { it.code() }
            // The path is the assertion message, so a failure names the route that was not found.
            assertNotEquals(path, 404, code)
        }
    }
}
