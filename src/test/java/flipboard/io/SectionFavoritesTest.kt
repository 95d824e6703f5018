package flipboard.io

import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable
import rx.Subscription

@RunWith(RobolectricTestRunner::class)
class SectionFavoritesTest {
    @get:Rule
    val server = LocalServerRule()

    private val loaded = ArrayList<FavoritesUpdate.Loaded>()
    private lateinit var subscription: Subscription
    private val user get() = FlipboardManager.instance.user

    @Before
    fun setUp() {
        SectionFavorites.clearFavorites()
        subscription = SectionFavorites.updates.observable.subscribe { if (it is FavoritesUpdate.Loaded) loaded.add(it) }
    }

    @After
    fun tearDown() = subscription.unsubscribe()

    private fun signIn(uid: String) {
        user.setUserInfo(UserInfo().apply { userid = uid })
        waitFor(what = "the user's state") { user.isSetUp }
    }

    private fun <T> await(observable: Observable<T>): T {
        var result: T? = null
        var error: Throwable? = null
        observable.subscribe({ result = it }, { error = it })
        waitFor(what = "the result") { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    private fun ids(sections: Collection<Section>) = sections.map { it.tocSection.remoteid }

    private fun section(id: String) = Section(TocSection(id, id, null, "topic"))

    @Test
    fun loadFetchesOnFirstLoadThenReadsTheStore() {
        assertEquals(emptyList<Section>(), await(SectionFavorites.loadFavorites()))
        signIn("1001")
        val first = await(SectionFavorites.loadFavorites())
        assertEquals(listOf("topic/technology", "sid/magazine/garden"), ids(first))
        assertTrue(first.all { it.isFavorite })
        assertSame(user.findSection("topic/technology"), first[0])
        assertEquals(1, loaded.size)
        // Stored now: the same list, no second Loaded.
        assertEquals(ids(first), ids(await(SectionFavorites.loadFavorites())))
        assertEquals(1, loaded.size)
        // A reload drops the stored list, so it counts as a first load again.
        assertEquals(ids(first), ids(await(SectionFavorites.reloadFavorites())))
        assertEquals(2, loaded.size)
    }

    @Test
    fun lookupsSessionPropertiesAndClear() {
        signIn("1001")
        val favorites = await(SectionFavorites.loadFavorites())
        assertTrue(SectionFavorites.contains(section("topic/technology")))
        assertFalse(SectionFavorites.contains(section("topic/travel")))
        assertSame(favorites[1], SectionFavorites.findSection("sid/magazine/garden"))
        assertNull(SectionFavorites.findSection("topic/travel"))
        SectionFavorites.setStoredCount(7)
        assertEquals(7, SectionFavorites.getStoredCount())
        assertEquals(setOf(FavoritesStore.favoritesKey(), FavoritesStore.countKey()), SectionFavorites.getSessionProperties().keys)
        SectionFavorites.clearFavorites()
        assertTrue(SectionFavorites.getFavoriteSections().isEmpty() && SectionFavorites.getSessionProperties().isEmpty())
        assertEquals(0, SectionFavorites.getStoredCount())
    }

    @Test
    fun addMoveRemoveGoToTheServerAndReload() {
        signIn("1001")
        SectionFavorites.syncFavorites()
        waitFor(what = "the synced count") { SectionFavorites.getStoredCount() == 2 }
        val added = await(SectionFavorites.addFavorite2(section("topic/science"), "test"))
        assertEquals(listOf("topic/technology", "sid/magazine/garden", "topic/science"), ids(added))
        assertEquals(3, SectionFavorites.getStoredCount())
        assertEquals(listOf("topic/science", "topic/technology", "sid/magazine/garden"), ids(await(SectionFavorites.moveFavorite2(2, 0))))
        val removed = await(SectionFavorites.removeFavorites(listOf(section("topic/technology")), "test"))
        assertEquals(listOf("topic/science", "sid/magazine/garden"), ids(removed))
        assertFalse(SectionFavorites.contains(section("topic/technology")))
        assertEquals(listOf("topic/science", "sid/magazine/garden"), server.user("alice").favorites)
        waitFor(what = "the favorite event upload") { server.store.usage.any { it.body.contains("\"unfavorite\"") } }
    }

    @Test
    fun failuresKeepTheCountAndTheSet() {
        signIn("1001")
        await(SectionFavorites.loadFavorites())
        SectionFavorites.setStoredCount(2)
        // A duplicate add fails on the server: the count stays.
        await(SectionFavorites.addFavorite2(section("topic/technology"), "test"))
        assertEquals(2, SectionFavorites.getStoredCount())
        // Removing what the server does not hold fails: the section stays in the set.
        SectionFavorites.setFavoriteSections(SectionFavorites.getFavoriteSections() + section("topic/travel"))
        await(SectionFavorites.removeFavorites(listOf(section("topic/travel")), "test"))
        assertTrue(SectionFavorites.contains(section("topic/travel")))
    }
}
