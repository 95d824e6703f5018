/*
 * Robolectric tests drive TocView, the grid of the signed-in user's sections, against the local
 * server from LocalServerRule. Each test first signs in user id 1001 or a server user, then builds
 * the grid: directly with open() or show(), or through the home carousel with home(). Helpers read
 * tile titles, type into the search bar, pick filter-dialog labels and read a tile's options
 * popup. Assertions compare the grid with `mine` and with the server's stored section ids.
 * `activity` and `toc` are lateinit, so no helper that reads `rv` may run before show() or home().
 */
package flipboard.gui.personal

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuItemImpl
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.dragdrop.DragDropCallback
import flipboard.io.SectionFavorites
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TocViewTest {
    @get:Rule
    val server = LocalServerRule()

    class Host : FlipboardActivity()

    /**
     * Read from FlipboardManager on every access, so it always reflects the current sign-in.
     */
    private val user get() = FlipboardManager.instance.user
    private lateinit var activity: FlipboardActivity
    private lateinit var toc: TocView
    /**
     * Looked up on each access, so it follows whichever activity show() or home() built last.
     */
    private val rv get() = activity.findViewById<RecyclerView>(R.id.toc_recyclerview)
    /**
     * The server's stored section ids, read fresh on each access so waitFor polls see each write.
     * Index 0 is a section the grid does not show, so grid position p is stored index p + 1.
     */
    private val stored get() = server.user("alice").sections
    /**
     * The tests call canDrag, onItemMove and onItemDrop on the adapter directly instead of sending
     * touch gestures.
     */
    private val drag get() = rv.adapter as DragDropCallback.Listener
    /**
     * The grid order for user 1001 in "My order"; home() waits until the adapter holds exactly
     * these 4 items.
     */
    private val mine = listOf("Technology", "Science", "Garden Diary", "The Daily Circuit")

    private fun open(vararg extra: String) {
        user.setUserInfo(UserInfo().apply { userid = "1001" })
        waitFor(what = "sign-in") { user.isSetUp }
        // Extras are added before show(), so the first bind already lists them after the stored
        // sections.
        extra.forEach { user.addSection(Section(it, "topic", it, null, null, false)) }
        show()
    }

    private fun show() {
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
        toc = TocView(activity, { activity })
        activity.setContentView(toc.contentView)
        // Runs the main looper until it is idle, so the first bind has happened before any tile is
        // read.
        idleMain()
    }

    /** Alice's grid as the home carousel's "All sections" header opens it. */
    private fun home() {
        user.setUserInfo(UserInfo().apply { userid = "1001" })
        waitFor(what = "sign-in") { user.isSetUp }
        activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        activity.findViewById<ViewGroup>(R.id.home_carousel_header).getChildAt(4).performClick()
        // Also waits for a bound holder at position 3, because the tests later call options(3),
        // and holder() fails on positions with no view.
        waitFor(what = "the grid") { rv?.adapter?.itemCount == mine.size && rv.findViewHolderForAdapterPosition(3) != null }
    }

    /**
     * The `!!` throws for a position with no bound view holder.
     */
    private fun holder(i: Int) = rv.findViewHolderForAdapterPosition(i)!!
    private fun tile(i: Int) = holder(i).itemView as TocGridTile
    private fun title(i: Int) = tile(i).findViewById<TextView>(R.id.toc_grid_tile_title).text.toString()
    /**
     * Needs every item bound, which holds for the short lists used here.
     */
    private fun titles() = (0 until rv.adapter!!.itemCount).map { title(it) }
    /**
     * Depth-first search for the first TextView whose text equals `text` exactly.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { find(g.getChildAt(it), text) }.firstOrNull() }

    private fun type(text: String, expected: List<String>) {
        toc.contentView.findViewById<EditText>(R.id.toc_search_bar).setText(text)
        // Filtering is asynchronous, so the new text is followed by a poll rather than an idle.
        waitFor(what = "filter '$text'") { titles() == expected }
    }

    private fun menu(label: String) {
        toc.contentView.findViewById<View>(R.id.toc_filter_button).performClick()
        // The label is found by its exact text anywhere in the latest dialog's view tree.
        find(ShadowDialog.getLatestDialog().window!!.decorView, label)!!.performClick()
        idleMain()
    }

    private fun options(i: Int): Map<String, MenuItemImpl> {
        tile(i).findViewById<View>(R.id.toc_grid_tile_options).performClick()
        // The options open in the latest popup window; its ListView items are MenuItemImpl, keyed
        // here by title so tests can check for an entry or invoke() it.
        val items = (shadowOf(activity.application).latestPopupWindow.contentView as ListView).adapter
        return (0 until items.count).map { items.getItem(it) as MenuItemImpl }.associateBy { it.title.toString() }
    }

    @Test
    fun gridSearchAndMenu() {
        open()
        assertEquals(mine, titles())
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
        assertEquals(ContextCompat.getColor(activity, R.color.toc_tile_placeholder_2), (tile(1).imageView.background as ColorDrawable).color)
        // The match is case-sensitive: "sci" finds nothing, while "Sci" finds Science.
        type("sci", emptyList())
        type("Sci", listOf("Science"))
        // While a search filters the grid, no tile can be dragged.
        assertFalse(drag.canDrag(holder(0)))
        type("", mine)
        menu("A to Z")
        // Sorted, the list is Garden Diary, Science, Technology, The Daily Circuit.
        assertEquals(mine.sorted(), titles())
        val red = PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.brand_red), PorterDuff.Mode.SRC_IN)
        // A non-default order tints the filter button with brand_red in SRC_IN mode.
        assertEquals(red, toc.contentView.findViewById<ImageView>(R.id.toc_filter_button).colorFilter)
        // In A to Z order, tiles cannot be dragged and offer no "Move to top".
        assertFalse(drag.canDrag(holder(1)) || "Move to top" in options(1))
        menu("My order")
        menu("People")
        // None of the user's sections falls under People, so the grid is empty.
        assertEquals(0, rv.adapter!!.itemCount)
        menu("All")
        assertEquals(mine, titles())
        assertTrue(drag.canDrag(holder(1)))
        // The same feed type maps to a different filter depending on the fourth constructor
        // argument.
        assertEquals(TocView.SectionFilter.SOCIAL_SOURCES, TocView.filterOf(Section("x", "profile", "P", "readlater", null, false)))
        assertEquals(TocView.SectionFilter.PROFILES, TocView.filterOf(Section("y", "profile", "P", null, null, false)))
    }

    @Test
    fun dragAndMoveToTopLastOnTheServer() {
        home()
        // The first tile offers no "Move to top".
        assertFalse("Move to top" in options(0))
        // The search bar's first filter pass (500 ms after it opens) is over before the drag.
        Thread.sleep(600)
        idleMain()
        drag.onItemMove(holder(0), holder(1))
        drag.onItemDrop(0, holder(1), 1, holder(0))
        // Dragging grid 0 onto grid 1 swaps stored indices 1 and 2.
        waitFor(what = "the dragged order stored") { stored.subList(1, 3) == listOf("topic/science", "topic/technology") }
        // The dragged tile, not bound again since, acts on the section it shows now.
        options(1).getValue("Move to top").invoke()
        waitFor(what = "the moved back order stored") { stored.subList(1, 3) == listOf("topic/technology", "topic/science") }
        options(3).getValue("Move to top").invoke()
        // "Move to top" on grid 3 moves its section to stored index 1; auth/cover stays at index
        // 0.
        waitFor(what = "the moved order stored") { stored == listOf("auth/cover", "pub/daily-circuit", "topic/technology", "topic/science", "sid/magazine/garden") }
        user.sync(null)
        waitFor(what = "the sync") { !user.isSyncing }
        // After a full sync, the grid shows the server's order, so each move persisted.
        assertEquals(listOf("The Daily Circuit", "Technology", "Science", "Garden Diary"), titles())
    }

    @Test
    fun unfollowLeavesTheUserAndTheServer() {
        home()
        options(1).getValue("Unfollow").invoke()
        idleMain()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "the unfollow stored") { "topic/science" !in stored }
        assertEquals(listOf("Technology", "Garden Diary", "The Daily Circuit"), titles())
        assertNull(user.findSection("topic/science"))
        options(2).getValue("Move to top").invoke()
        idleMain()
        assertEquals("The Daily Circuit", title(0))
    }

    @Test
    fun tapOpensAndRefreshesPaddedVisibleRange() {
        // Eight extra sections make 12 tiles, more than fit on screen, so the refresh range below
        // is cut off by the visible range.
        open("topic/cooking", "topic/travel", "topic/photography", "pub/gadget-desk", "pub/lab-notes", "pub/kitchen-table", "sid/magazine/builds", "readlater/saved")
        tile(1).performClick()
        assertEquals("topic/science", shadowOf(activity).nextStartedActivity.getStringExtra("sid"))
        idleMain(11 * 60_000L)
        val swipe = toc.contentView.findViewById<SwipeRefreshLayout>(R.id.toc_swipe_refresh_layout)
        swipe.isRefreshing = true
        // Clears each section's refresh time, so no section is skipped by the refresh as recent.
        user.sections.forEach { it.lastRefreshTime = 0L }
        // Setting isRefreshing does not call the listener, so it is read from the private field
        // and invoked directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val last = (rv.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
        // The first entry of user.sections is not a tile, so shown[i] is the section at grid
        // position i.
        val shown = user.sections.drop(1)
        waitFor(what = "the refresh") { shown.take(last + 3).all { it.lastFetchTime > 0 } }
        // Only the visible tiles plus two more are fetched: if the last visible position is 5,
        // exactly indices 0..7 are fetched.
        assertEquals((0..last + 2).toList(), shown.indices.filter { shown[it].lastFetchTime > 0 })
        idleMain(800)
        assertFalse(swipe.isRefreshing)
        // Index 4 of user.sections is The Daily Circuit; moving it to index 1 puts it at grid
        // position 0.
        user.moveSection(4, 1)
        idleMain()
        assertEquals("The Daily Circuit", title(0))
    }

    @Test
    fun favoritesFollowTheUserWhoSignsIn() {
        // Gives the second server user a third favorite.
        server.user("bob").apply { favorites.add("sid/magazine/builds"); favoritesSequence = 3 }
        server.signIn("alice")
        // The first sign-in stores the first user's 2 favorites, technology among them.
        waitFor(what = "alice's favorites") { SectionFavorites.getStoredCount() == 2 && SectionFavorites.findSection("topic/technology") != null }
        server.signIn("bob")
        show()
        waitFor(what = "bob's favorites") { SectionFavorites.getStoredCount() == 3 && SectionFavorites.findSection("sid/magazine/builds") != null }
        // The next sign-in replaces every stored favorite, so the first user's are gone.
        assertNull(SectionFavorites.findSection("topic/technology"))
        assertEquals(listOf("Cooking", "Weekend Builds"), titles())
        assertTrue("Remove from favorites" in options(1))
        options(0).getValue("Add to favorites").invoke()
        // The added favorite goes after the one the server already had.
        waitFor(what = "the add") { server.user("bob").favorites == listOf("sid/magazine/builds", "topic/cooking") }
    }
}
