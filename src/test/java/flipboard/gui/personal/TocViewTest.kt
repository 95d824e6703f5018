package flipboard.gui.personal

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.view.menu.MenuItemImpl
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionHostActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.dragdrop.DragDropCallback
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import android.support.v7.app.AlertDialog
import android.content.DialogInterface

@RunWith(RobolectricTestRunner::class)
class TocViewTest {
    @get:Rule
    val server = LocalServerRule()

    class Host : FlipboardActivity()

    private val user get() = FlipboardManager.instance.user
    private lateinit var activity: Host
    private lateinit var toc: TocView
    private val rv get() = toc.contentView.findViewById<RecyclerView>(R.id.toc_recyclerview)
    private val listener get() = rv.adapter as DragDropCallback.Listener
    private val mine = listOf("Technology", "Science", "Garden Diary", "The Daily Circuit")

    /** Signs alice in and shows the TOC as the home carousel's sheet makes it. */
    private fun open(vararg extra: Section) {
        user.setUserInfo(UserInfo().apply { userid = "1001" })
        waitFor(what = "sign-in") { user.isSetUp }
        extra.forEach { user.addSection(it) }
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
        toc = TocView(activity, { activity })
        activity.setContentView(toc.contentView)
        idleMain()
    }

    private fun holder(i: Int) = rv.findViewHolderForAdapterPosition(i)!!
    private fun tile(i: Int) = holder(i).itemView as TocGridTile
    private fun titles() = (0 until rv.adapter!!.itemCount).map { tile(it).findViewById<TextView>(R.id.toc_grid_tile_title).text.toString() }
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), text) }.firstOrNull() }

    private fun type(text: String, expected: List<String>) {
        toc.contentView.findViewById<EditText>(R.id.toc_search_bar).setText(text)
        waitFor(what = "filter '$text'") { rv.adapter!!.itemCount == expected.size && titles() == expected }
    }

    private fun menu(label: String) {
        toc.contentView.findViewById<View>(R.id.toc_filter_button).performClick()
        find(ShadowDialog.getLatestDialog().window!!.decorView, label)!!.performClick()
        idleMain()
    }

    /** The options of tile i, as shown in its popup menu. */
    private fun options(i: Int): Map<String, MenuItemImpl> {
        tile(i).findViewById<View>(R.id.toc_grid_tile_options).performClick()
        idleMain()
        val list = ShadowApplication.getInstance().latestPopupWindow.contentView as ListView
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItemImpl }.associateBy { it.title.toString() }
    }

    @Test
    fun showsSectionsWithoutCoverInTwoColumns() {
        open()
        assertEquals(mine, titles())
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
        val placeholder = (tile(1).imageView.background as android.graphics.drawable.ColorDrawable).color
        assertEquals(ContextCompat.getColor(activity, R.color.toc_tile_placeholder_2), placeholder)
    }

    @Test
    fun searchAndMenuFilterAndSort() {
        open()
        type("Sci", listOf("Science"))
        type("", mine)
        val button = toc.contentView.findViewById<FLChameleonImageView>(R.id.toc_filter_button)
        menu("A to Z")
        assertEquals(mine.sorted(), titles())
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.brand_red), PorterDuff.Mode.SRC_IN), button.colorFilter)
        menu("My order")
        menu("Magazines")
        assertEquals(listOf("Technology", "Science", "Garden Diary", "The Daily Circuit"), titles())
        menu("People")
        assertEquals(0, rv.adapter!!.itemCount)
        menu("All")
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.gray_medium), PorterDuff.Mode.SRC_IN), button.colorFilter)
    }

    @Test
    fun dragMoveToTopAndUnfollow() {
        open()
        listener.onItemMove(holder(0), holder(1))
        listener.onItemDrop(0, holder(0), 1, holder(1))
        idleMain()
        assertEquals(listOf("Science", "Technology"), user.sections.subList(1, 3).map { it.getTitle() })
        assertEquals(listOf("Science", "Technology", "Garden Diary", "The Daily Circuit"), titles())
        assertFalse("the first tile has no move to top", "Move to top" in options(0))
        options(3).getValue("Move to top").invoke()
        idleMain()
        assertEquals(listOf("The Daily Circuit", "Science", "Technology", "Garden Diary"), titles())
        assertTrue("Add to favorites" in options(0) || "Remove from favorites" in options(0))
        options(0).getValue("Unfollow").invoke()
        idleMain()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(listOf("Science", "Technology", "Garden Diary"), titles())
    }

    @Test
    fun tapOpensTheSection() {
        open()
        tile(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SectionHostActivity::class.java.name, started.component!!.className)
        assertEquals("topic/science", started.getStringExtra("sid"))
    }

    @Test
    fun pullToRefreshAndOutsideChanges() {
        open()
        idleMain(11 * 60_000L)
        val swipe = toc.contentView.findViewById<SwipeRefreshLayout>(R.id.toc_swipe_refresh_layout)
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (onRefresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(user.sections.drop(1).all { it.lastRefreshTime > 0 })
        waitFor(what = "the refresh") { user.sections.drop(1).all { it.lastFetchTime > 0 } }
        idleMain(800)
        assertFalse(swipe.isRefreshing)
        user.moveSection(4, 1)
        idleMain()
        assertEquals("The Daily Circuit", titles()[0])
    }

    @Test
    fun filterOfChecksServiceBeforeKind() {
        assertEquals(TocView.SectionFilter.SOCIAL_SOURCES, TocView.filterOf(Section("x/p", "profile", "P", "readlater", null, false)))
        assertEquals(TocView.SectionFilter.PROFILES, TocView.filterOf(Section("auth/p", "profile", "P", null, null, false)))
        assertEquals(TocView.SectionFilter.MAGAZINES, TocView.filterOf(Section("topic/t", "topic", "T", null, null, false)))
    }

    @Test
    fun refreshesVisibleRangePaddedByTwo() {
        val extra = listOf("topic/cooking", "topic/travel", "topic/photography", "pub/gadget-desk", "pub/lab-notes",
                "pub/kitchen-table", "sid/magazine/builds", "readlater/saved", "photoshare/friends")
        open(*extra.map { Section(it, "topic", it, null, null, false) }.toTypedArray())
        idleMain(11 * 60_000L)
        user.sections.forEach { it.lastRefreshTime = 0L }
        toc.refreshStaleSections(false)
        val last = (rv.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
        assertTrue(last + 2 < 12)
        val refreshed = user.sections.drop(1).mapIndexedNotNull { i, s -> i.takeIf { s.lastRefreshTime > 0 } }
        assertEquals((0..last + 2).toList(), refreshed)
    }

    @Test
    fun sortAndFilterAreCaseSensitiveAndReorderOnlyUnfiltered() {
        open(Section("topic/cooking", "topic", "cooking", null, null, false))
        menu("A to Z")
        assertEquals(listOf("Garden Diary", "Science", "Technology", "The Daily Circuit", "cooking"), titles())
        assertFalse(listener.canDrag(holder(1)))
        assertFalse("Move to top" in options(1))
        menu("My order")
        assertTrue(listener.canDrag(holder(1)))
        type("tech", emptyList())
        type("Tech", listOf("Technology"))
        assertFalse(listener.canDrag(holder(0)))
    }
}
