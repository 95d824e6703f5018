/*
 * Robolectric tests for the search screen of SearchTabletActivity against the local server. Its
 * ViewFlipper shows one of three pages: child 0 with tappable rows while the input is empty, child
 * 1 with suggestions while typing, and child 2, a RecyclerView backed by SearchResultAdapter, for
 * results. Each test gets a fresh activity from open(). It then types into the input, taps rows or
 * presses Enter, and checks the page shown, the soft keyboard and, when the server is unreachable,
 * the toast.
 */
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
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import org.junit.Before
import org.junit.Assert.*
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
    /**
     * Results live on flipper child 2.
     */
    private val adapter get() = (flipper.getChildAt(2) as RecyclerView).adapter as SearchResultAdapter
    private val keyboard get() = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

    @Before
    fun open() {
        activity = Robolectric.buildActivity(SearchTabletActivity::class.java).setup().get()
    }

    /**
     * Collects TextView texts depth-first in layout order; other views that are not groups add
     * nothing.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    private fun tap(page: Int, text: String) {
        // Expects the page's first child to be a group of TextView rows; first() throws if no row
        // has exactly `text`.
        val rows = (flipper.getChildAt(page) as ViewGroup).getChildAt(0) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text.toString() == text }.performClick()
    }

    /**
     * Sends only ACTION_DOWN, with no matching ACTION_UP.
     */
    private fun enter() = input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))

    @Test
    fun opensTypesSuggestsAndBackFinishes() {
        assertEquals(0, flipper.displayedChild)
        // The screen opens with the input focused and the keyboard shown.
        assertTrue(input.hasFocus() && keyboard.isSoftInputVisible)
        input.setText("Sc")
        waitFor(what = "suggestions") { flipper.displayedChild == 1 && "Science" in texts(flipper.getChildAt(1)) }
        tap(1, "Science")
        // Tapping a suggestion runs the search and writes its text into the input.
        waitFor(what = "results") { flipper.displayedChild == 2 && adapter.itemCount > 0 }
        assertEquals("Science", input.text.toString())
        // Waits long enough that a delayed suggestion lookup for the newly written text would have
        // run; the results page must stay.
        Thread.sleep(400)
        idleMain()
        assertEquals("writing the chosen query asks for no suggestions", 2, flipper.displayedChild)
        input.setText("")
        waitFor(what = "suggestions page") { flipper.displayedChild == 0 }
        // A row on the empty-input page does not finish the activity; only the back button does.
        tap(0, "Science")
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.search_view_back_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun enterShowsCategoryRows() {
        input.setText("e")
        enter()
        waitFor(what = "results") { flipper.displayedChild == 2 && adapter.itemCount > 0 }
        // Enter hides the keyboard.
        assertFalse(keyboard.isSoftInputVisible)
        val titles = adapter.items.map { it.title }
        // Results are grouped: a header row, then items, and after Sources a "See all" row that
        // carries the title "Sources" again.
        assertEquals(listOf("Topics", "Technology", "Science", "Travel", "Sources", "The Daily Circuit", "Gadget Desk", "Lab Notes Weekly", "Sources"), titles.take(9))
        // View types: 4 header, 0 topic, 2 source, 3 "See all".
        assertEquals(listOf(4, 0, 0, 0, 4, 2, 2, 2, 3), (0..8).map { adapter.getItemViewType(it) })
        // Binds a fresh holder for row i off screen, with the flipper as parent, and reads its
        // texts.
        fun shown(i: Int) = texts(adapter.createViewHolder(flipper, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView)
        // The header shows its title in upper case.
        assertEquals(listOf("TOPICS"), shown(0))
        assertEquals(listOf("See all Sources"), shown(8))
        // A magazine row shows its title and a "By" author line.
        assertTrue(shown(titles.indexOf("Garden Diary")).containsAll(listOf("Garden Diary", "By Alice Rivera")))
        // A search that finds nothing leaves no rows of the last one.
        input.setText("qqzz")
        enter()
        waitFor(what = "no results") { flipper.displayedChild == 2 && adapter.items.isEmpty() }
        // After a layout pass, the RecyclerView has no child rows left.
        idleMain(100)
        assertEquals(0, (flipper.getChildAt(2) as RecyclerView).childCount)
    }

    @Test
    fun serverDownKeepsTheScreenAndSaysSo() {
        // Points the app at port 1 on localhost so every request fails; commit() writes
        // synchronously before the input below triggers a request.
        activity.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", "http://127.0.0.1:1").commit()
        input.setText("Garden")
        // A failed suggestion lookup shows a "No suggestions" message on page 1.
        waitFor(what = "no suggestions") { flipper.displayedChild == 1 && "No suggestions for \"Garden\"" in texts(flipper.getChildAt(1)) }
        enter()
        waitFor(what = "the toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.search_failed) }
        // A failed search keeps the suggestions page instead of moving to results.
        assertEquals(1, flipper.displayedChild)
    }
}
