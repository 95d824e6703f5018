package flipboard.gui.search

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.SearchTabletActivity
import flipboard.app.R
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchViewTest {
    @get:Rule
    val server = LocalServerRule()

    private lateinit var activity: SearchTabletActivity
    private val flipper get() = activity.findViewById<ViewFlipper>(R.id.search_view_result_view_flipper)
    private val input get() = activity.findViewById<EditText>(R.id.search_view_input)
    private val results get() = flipper.getChildAt(2) as RecyclerView
    private val keyboardShown get() = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    @Before
    fun open() {
        activity = Robolectric.buildActivity(SearchTabletActivity::class.java).setup().get()
        idleMain()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun row(page: Int, text: String) = (flipper.getChildAt(page) as ViewGroup).getChildAt(0).let { list ->
        (0 until (list as ViewGroup).childCount).map { list.getChildAt(it) as TextView }.first { it.text.toString() == text }
    }

    private fun enter() {
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun opensOnSuggestionsWithKeyboardAndBackFinishes() {
        assertEquals(SearchView.SearchMode.SUGGESTIONS.index, flipper.displayedChild)
        assertTrue(input.hasFocus() && keyboardShown)
        activity.findViewById<View>(R.id.search_view_back_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun typingShowsTypeaheadAndTapSearches() {
        input.setText("Sc")
        waitFor(what = "suggestions") { flipper.displayedChild == 1 && "Science" in texts(flipper.getChildAt(1)) }
        row(1, "Science").performClick()
        waitFor(what = "results") { flipper.displayedChild == 2 && results.adapter!!.itemCount > 0 }
        assertEquals("Science", input.text.toString())
        Thread.sleep(400)
        idleMain()
        assertEquals("writing the chosen query asks for no suggestions", 2, flipper.displayedChild)
        input.setText("")
        waitFor(what = "suggestions page") { flipper.displayedChild == 0 }
        row(0, "Science").performClick()
        waitFor(what = "recent search") { flipper.displayedChild == 2 }
    }

    @Test
    fun enterSearchesAndShowsCategories() {
        input.setText("e")
        enter()
        val adapter = results.adapter as SearchResultAdapter
        waitFor(what = "results") { flipper.displayedChild == 2 && adapter.itemCount > 0 }
        assertFalse(keyboardShown)
        val titles = adapter.items.map { it.title }
        assertEquals(listOf("Topics", "Technology", "Science", "Travel", "Sources", "The Daily Circuit", "Gadget Desk", "Lab Notes Weekly", "Sources"), titles.take(9))
        assertEquals(listOf(4, 0, 0, 0, 4, 2, 2, 2, 3), (0..8).map { adapter.getItemViewType(it) })
        fun shown(i: Int) = texts(adapter.createViewHolder(results, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView)
        assertEquals(listOf("TOPICS"), shown(0))
        assertEquals(listOf("See all Sources"), shown(8))
        assertTrue(shown(titles.indexOf("Garden Diary")).containsAll(listOf("Garden Diary", "By Alice Rivera")))
    }

    @Test
    fun serverDownKeepsTheScreenAndSaysSo() {
        activity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().putString("server_baseurl", "http://127.0.0.1:1").commit()
        input.setText("Garden")
        waitFor(what = "suggestion failure") { flipper.displayedChild == 1 && "No suggestions for \"Garden\"" in texts(flipper.getChildAt(1)) }
        enter()
        waitFor(what = "the failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Search failed") == true }
        assertFalse(activity.isFinishing)
        assertEquals(1, flipper.displayedChild)
    }

    @Test
    fun rowsPerCategoryAndViewTypes() {
        fun item(title: String, type: String?) = SearchResultItem().apply { this.title = title; feedType = type }
        val stream = SearchResultStream().apply {
            stream = listOf(
                    SearchResultCategory().apply { categoryTitle = "Magazines"; searchResultItems = listOf(item("M", "magazine")); moreResult = "magazine" },
                    SearchResultCategory().apply { categoryTitle = "People"; searchResultItems = listOf(item("P", "profile"), item("Q", null)) })
        }
        activity.searchView.searchManager.eventBus.post(SearchManager.SearchEvent.StreamLoaded(stream))
        idleMain()
        val adapter = results.adapter as SearchResultAdapter
        assertEquals(listOf("Magazines", "M", "Magazines", "People", "P", "Q"), adapter.items.map { it.title })
        assertEquals(listOf(4, 1, 3, 4, 2, 2), adapter.items.indices.map { adapter.getItemViewType(it) })
        activity.searchView.searchManager.eventBus.post(SearchManager.SearchEvent.StreamLoaded(null))
        assertEquals(6, adapter.itemCount)
    }

    @Test
    fun skipNextQuerySwallowsOneChange() {
        val search = activity.searchView
        search.skipNextQuery = true
        val query = SuggestQuery(search)
        query.call("Sc").toBlocking().subscribe()
        assertFalse(search.skipNextQuery)
        assertEquals(0, flipper.displayedChild)
        query.call("Sc").subscribe()
        waitFor(what = "suggestions once the flag is spent") { flipper.displayedChild == 1 }
    }
}
