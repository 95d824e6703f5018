/*
 * Drives FlapService's callback-style requests against the local server and checks the server's
 * store afterwards. Every callback puts one value on the queue q, and the test takes it with
 * next(), so each call is followed by exactly one next() in the same order. Results are mapped to
 * plain values: cb() reduces map answers to their "success" field, auth puts the user id or "code
 * message", and share puts true or a failure string. Errors become strings too, so a failure shows
 * up as an assertion mismatch rather than a hang.
 */
package flipboard.service

import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SectionListResult
import flipboard.model.UserInfo
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Issue 14: FlapService's requests, as FlipboardManager holds it, against the local server. */
@RunWith(RobolectricTestRunner::class)
class FlapServiceTest {
    @get:Rule
    val server = LocalServerRule()
    /**
     * Results cross threads through this queue: callbacks put, the test thread polls.
     */
    private val q = LinkedBlockingQueue<Any>()
    /**
     * Waits up to ten seconds and yields null on timeout, so a missing callback fails the next
     * assertion instead of hanging.
     */
    private fun next() = q.poll(10, TimeUnit.SECONDS)
    private val flap get() = FlipboardManager.instance.flapService
    /**
     * An account that reports not anonymous, with user id 1001.
     */
    private val alice = object : Account2() { override fun isAnonymous() = false }.apply { userId = "1001" }
    /**
     * By default a map answer is reduced to its "success" value and anything else is passed
     * through; {"success": true} gives true, and a map without that key is returned whole.
     */
    private fun <T> cb(answer: (T) -> Any = { (it as? Map<*, *>)?.get("success") ?: it!! }) = object : FlapService.ResponseCallback<T> {
        override fun onSuccess(t: T) { q.put(answer(t)) }
        override fun onError(e: String?) { q.put("error $e") }
    }
    private val auth = object : FlapService.AuthCallback() {
        override fun onSuccess(u: UserInfo) { q.put(u.userid) }
        override fun onFailure(code: Int, sub: Int, m: String) { q.put("$code $m") }
    }
    private val share = object : ShareCallback {
        override fun onSuccess(m: Map<String, Any>) { q.put(true) }
        override fun onFailure(m: String?) { q.put("fail $m") }
        override fun onRelogin(s: String, m: String?) { q.put("relogin $s") }
    }

    @Test
    fun accountAnswers() {
        flap.login(alice, "alice", "garden-path", auth)
        assertEquals("1001", next())
        flap.getApiToken(alice, "cli", cb())
        assertEquals(true, next())
        // single() also asserts that getApiToken left exactly one token in the store.
        val token = server.store.apiTokens.keys.single()
        flap.ConvertTokenRequest(alice).start(token, cb())
        assertEquals(true, next())
        FlipboardManager.instance.user.setUid("1001")
        flap.loginWithToken("photoshare", token, cb())
        // The default mapping passes this answer through unchanged, because it is not a map.
        assertEquals("1001", (next() as UserInfo).userInfo.userid)
        flap.UpdateAccountProfileRequest(alice).apply { realName = "Al"; callback = auth }.schedule()
        assertEquals("1001", next())
        assertEquals("Al", server.user("alice").name)
        flap.login(alice, "alice", "x", auth)
        // The server answers a wrong password with code 1101 and its message.
        assertEquals("1101 Wrong password", next())
        server.store.maintenance = true
        flap.login(alice, "alice", "x", auth)
        assertEquals("1100 Down for maintenance", next())
        // Nothing answers on this port, so the login fails before any server reply, and the
        // failure arrives as 1100 with a message beginning "unexpected".
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", "http://127.0.0.1:1").commit()
        flap.login(alice, "alice", "x", auth)
        assertTrue(next().toString().startsWith("1100 unexpected"))
    }

    @Test
    fun socialAndMagazineCallsChangeTheStore() {
        val item = FeedItem().apply { id = "tech-2"; itemActivityId = id }
        flap.LikeRequest(alice, item).start(true, null, share)
        assertEquals(true, next())
        // Likes are stored per item id as a set of user ids.
        assertEquals(setOf("1001"), server.store.likes["tech-2"])
        // The share URL in the ad metrics points at the server's status route, so sharing makes
        // the app fetch that URL as well.
        item.apply { socialId = id; service = "flipboard"; sourceURL = "http://x.test/a"; adMetricValues = AdMetricValues().apply { share = server.baseUrl + "/v1/status/200" } }
        flap.ShareRequest(alice, item).start(cb())
        assertEquals(true, next())
        // The ad ping is sent in the background, so the test waits for the raw request; its
        // recorded line ends with an empty query.
        waitFor { server.store.rawRequests == listOf("GET /v1/status/200 ") }
        server.user("alice").services[0].connected = true
        flap.SaveRequest(alice).start("readlater", item, cb())
        assertEquals(true, next())
        assertEquals("http://x.test/a", server.user("alice").saved.single()["url"])
        // The address is mixed case, and the assertion below expects the matching user to be
        // found.
        flap.FollowListRequest(alice).apply { type = FlapService.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL; emails = listOf("Carol@Example.com")
            // Maps the answer to the usernames of its items.
            callback = cb { (it["items"] as List<*>).map { p -> (p as Map<*, *>)["username"] } } }.schedule()
        assertEquals(listOf("carol"), next())
        flap.getShareLists(alice, FlipboardManager.instance.getServiceConfig("photoshare"), object : FlapService.SectionListCallback {
            override fun onSuccess(t: SectionListResult) { q.put(t.sections.single().remoteid) }
            override fun onError(e: String?) { q.put("error $e") }
        })
        assertEquals("photoshare/friends", next())
        flap.markRead(alice, "topic/technology", null, listOf(item), cb())
        assertEquals(true, next())
        assertEquals(setOf("tech-2"), server.user("alice").readItems)
        // composeMessage takes no account and reads the manager's user; as 1002 the server asks
        // for a relogin to the service.
        FlipboardManager.instance.user.userId = "1002"
        flap.composeMessage("tech-1", "hi", "photoshare", listOf("photoshare"), null, null, share)
        assertEquals("relogin photoshare", next())
        flap.EditMagazineRequest(alice).start("sid/magazine/garden", MagazineVisibility.PRIVATE, "T", "D", "travel", true, cb())
        assertEquals(true, next())
        with(server.store.section("sid/magazine/garden")) {
            assertEquals(listOf("private", "T", "D", "travel", true), listOf(magazineVisibility, title, description, magazineCategory, magazineContributorsCanInviteOthers))
        }
        flap.promoteToCover(alice, "sid/magazine/garden", FeedItem().apply { id = "gar-2"; imageUrl = "http://x.test/c.png" }, cb())
        assertEquals(true, next())
        assertEquals("http://x.test/c.png", server.store.section("sid/magazine/garden").imageURL)
        // Maps the answer to the new magazine's remote id.
        flap.CreateMagazineRequest(alice).start("New", MagazineVisibility.PUBLIC, null, cb { (it["section"] as Map<*, *>)["remoteid"]!! })
        val made = next() as String
        assertEquals("New", server.store.section(made).title)
        flap.DeleteMagazineRequest(alice).start(made, cb())
        assertEquals(true, next())
        // After the delete, only the seed magazine is left among the user's magazines.
        assertEquals(listOf("sid/magazine/garden"), server.store.magazinesOf(server.user("alice")).map { it.remoteid })
        flap.UploadImageRequest(alice).start(byteArrayOf(7, 8), "image/png", cb { it["result"]!! })
        // The upload result is a URL whose last path segment keys the stored bytes.
        assertEquals(listOf<Byte>(7, 8), server.store.images[next().toString().substringAfterLast('/')]!!.toList())
    }

    @Test
    fun searchModes() {
        val search = object : FlapService.SearchCallback {
            override fun onCategoryResults(s: String, l: List<SearchResultCategory>) { q.put(l.map { it.category }) }
            override fun onCategoryResultsMore(s: String, l: List<SearchResultCategory>, next: String) { q.put("more $next ${l.size}") }
            override fun onSearchEnd(s: String, id: Long) { q.put("end $id") }
            override fun onSearchError(t: Throwable, s: String, id: Long) { q.put("error $t") }
            override fun onSearchItem(s: String, i: SearchResultItem) { q.put(i.remoteid) }
        }
        // Modes 1 to 4 are run one after another, and each is expected to put exactly two values;
        // requestId equals the mode, so each "end" names its mode.
        val answers = (1..4).flatMap { m ->
            flap.SearchRequest(alice).apply { query = "tech"; mode = m; callback = search; requestId = m.toLong(); seeMore = "topic" }.schedule()
            List(2) { next() }
        }
        // Modes 1 and 2 deliver an item, mode 3 a list of categories, and mode 4 the "more"
        // callback for the seeMore category with one category.
        assertEquals(listOf("topic/technology", "end 1", "topic/technology", "end 2", listOf("topic"), "end 3", "more topic 1", "end 4"), answers)
    }

    @Test
    fun rawRequestRetriesAndUrlRules() {
        flap.login(alice, "alice", "garden-path", auth)
        // The login answer is consumed so it does not show up as a later next().
        next()
        flap.RawRequest(alice).setUrl(server.baseUrl + "/v1/status/503")
        // Real time passes; the retries of the 503 are counted afterwards, and three requests are
        // expected by then.
        Thread.sleep(4500)
        assertEquals(3, server.store.rawRequests.size)
        // The first attempt is a POST carrying an ab_test parameter.
        assertTrue(server.store.rawRequests[0].matches(Regex("POST .*ab_test=.*")))
        val url = flap.buildApiUrl("/p", alice, "a", 1, false, "b", 2, true, "c", listOf(3, 4), "d", null)
        // The URL is the base, then the path, then /uid, with userid first in the query; it must
        // end with a=1 followed by one c parameter for each list element.
        assertTrue(url, url.startsWith(server.baseUrl + "/p/1001?userid=1001&") && url.endsWith("&a=1&c=3&c=4"))
        // A language plus a region code resolves to a script-tagged locale.
        assertEquals("zh-Hant", FlapService.resolveLocale("zh", "zh_TW"))
        assertTrue(FlapService.isKnownService("photoshare"))
    }
}
