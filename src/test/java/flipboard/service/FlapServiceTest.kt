package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.testing.LocalServerRule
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
    private val q = LinkedBlockingQueue<Any>()
    private fun next() = q.poll(10, TimeUnit.SECONDS)
    private val flap get() = FlipboardManager.instance.flapService
    private val alice = object : Account2() { override fun isAnonymous() = false }.apply { userId = "1001" }
    private fun <T> cb() = object : FlapService.ResponseCallback<T> {
        override fun onSuccess(t: T) { q.put((t as Map<*, *>)["success"]!!) }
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
        flap.login(alice, "alice", "x", auth)
        assertEquals("1101 Wrong password", next())
        server.store.maintenance = true
        flap.login(alice, "alice", "x", auth)
        assertEquals("1100 Down for maintenance", next())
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
        assertEquals(setOf("1001"), server.store.likes["tech-2"])
        flap.markRead(alice, "topic/technology", null, listOf(item), cb())
        assertEquals(true, next())
        assertEquals(setOf("tech-2"), server.user("alice").readItems)
        FlipboardManager.instance.user.userId = "1002"
        flap.composeMessage("tech-1", "hi", "photoshare", listOf("photoshare"), null, null, share)
        assertEquals("relogin photoshare", next())
        flap.EditMagazineRequest(alice).start("sid/magazine/garden", MagazineVisibility.PRIVATE, "T", "D", "travel", true, cb())
        assertEquals(true, next())
        with(server.store.section("sid/magazine/garden")) {
            assertEquals(listOf("private", "T", "D", "travel", true), listOf(magazineVisibility, title, description, magazineCategory, magazineContributorsCanInviteOthers))
        }
    }

    @Test
    fun rawRequestRetriesAndUrlRules() {
        flap.login(alice, "alice", "garden-path", auth)
        next()
        flap.RawRequest(alice).setUrl(server.baseUrl + "/v1/status/503")
        Thread.sleep(4500)
        assertEquals(3, server.store.rawRequests.size)
        assertTrue(server.store.rawRequests[0].matches(Regex("POST .*ab_test=.*")))
        val url = flap.buildApiUrl("/p", alice, "a", 1, false, "b", 2, true, "c", listOf(3, 4), "d", null)
        assertTrue(url, url.startsWith(server.baseUrl + "/p/1001?userid=1001&") && url.endsWith("&a=1&c=3&c=4"))
        assertEquals("zh-Hant", FlapService.resolveLocale("zh", "zh_TW"))
        assertTrue(FlapService.isKnownService("photoshare"))
    }
}
