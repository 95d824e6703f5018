/*
 * Tests the SectionFavorites singleton against the local server: loading, lookups, stored count,
 * session properties, and adding, moving and removing favorites. signIn() sets user 1001 and waits
 * until the load it triggers has filled both session properties. Every call that returns an RxJava
 * Observable goes through await(), which polls until a value arrives. Because `fav` is one shared
 * object, each call sees the state left by the one before it.
 */
package flipboard.io

import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable

@RunWith(RobolectricTestRunner::class)
class SectionFavoritesTest {
    @get:Rule
    val server = LocalServerRule()
    private val fav = SectionFavorites
    private val user get() = FlipboardManager.instance.user

    private fun signIn() {
        user.setUserInfo(UserInfo().apply { userid = "1001" })
        // The sign-in loads the favorites and syncs their count.
        waitFor { user.isSetUp && fav.getSessionProperties().size == 2 }
    }

    /**
     * An error is rethrown from onError; a null value would leave the wait polling.
     */
    private fun <T> await(o: Observable<T>): T {
        var r: T? = null
        o.subscribe({ r = it }, { throw it })
        waitFor { r != null }
        return r!!
    }

    private fun ids(o: Observable<List<Section>>) = await(o).map { it.tocSection.remoteid }
    private fun s(id: String) = Section(TocSection(id, id, null, "topic"))

    @Test
    fun loadLookupsAndClear() {
        // Signed out, the load gives an empty list.
        assertEquals(listOf<String>(), ids(fav.loadFavorites()))
        var loaded = 0
        val sub = fav.updates.observable.subscribe { loaded++ }
        signIn()
        val first = await(fav.loadFavorites())
        assertEquals(listOf("topic/technology", "sid/magazine/garden"), first.map { it.tocSection.remoteid })
        // The favorites are the same Section instances as the user's own.
        assertTrue(first.all { it.isFavorite } && first[0] === user.findSection("topic/technology"))
        // Loaded only when nothing was stored: once for the sign-in's load, again after a reload.
        assertEquals(ids(fav.loadFavorites()), ids(fav.reloadFavorites()))
        assertEquals(2, loaded)
        sub.unsubscribe()
        // contains() matches by section id, since s() builds new instances.
        assertTrue(fav.contains(s("topic/technology")) && !fav.contains(s("topic/travel")))
        assertTrue(fav.findSection("sid/magazine/garden") === first[1] && fav.findSection("x") == null)
        fav.setStoredCount(7)
        assertEquals(7, fav.getStoredCount())
        // The session properties hold exactly these two keys.
        assertEquals(setOf("favorites", "favorites_count"), fav.getSessionProperties().keys)
        fav.clearFavorites()
        assertTrue(fav.getFavoriteSections().isEmpty() && fav.getStoredCount() == 0)
    }

    @Test
    fun addMoveRemoveAndFailures() {
        signIn()
        assertEquals(2, fav.getStoredCount())
        assertEquals(listOf("topic/technology", "sid/magazine/garden", "topic/science"), ids(fav.addFavorite2(s("topic/science"), "t")))
        assertEquals(3, fav.getStoredCount())
        // Moving index 2 to 0: [technology, garden, science] becomes [science, technology,
        // garden].
        assertEquals(listOf("topic/science", "topic/technology", "sid/magazine/garden"), ids(fav.moveFavorite2(2, 0)))
        assertEquals(listOf("topic/science", "sid/magazine/garden"), ids(fav.removeFavorites(listOf(s("topic/technology")), "t")))
        assertTrue(!fav.contains(s("topic/technology")) && server.user("alice").favorites.size == 2)
        // Failures: a duplicate add keeps the count, a refused removal keeps the section.
        ids(fav.addFavorite2(s("topic/science"), "t"))
        assertEquals(3, fav.getStoredCount())
        // Travel is added locally only, so the server refuses its removal.
        fav.setFavoriteSections(fav.getFavoriteSections() + s("topic/travel"))
        ids(fav.removeFavorites(listOf(s("topic/travel")), "t"))
        assertTrue(fav.contains(s("topic/travel")))
        // The refused removal still posts an "unfavorite" usage event.
        waitFor { server.store.usage.any { it.body.contains("\"unfavorite\"") } }
    }
}
