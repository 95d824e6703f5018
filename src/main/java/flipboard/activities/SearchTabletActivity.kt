package flipboard.activities

import android.os.Bundle
import flipboard.gui.search.SearchView

/**
 * The search screen as its own activity; the screen's back button finishes it.
 */
class SearchTabletActivity : FlipboardActivity() {
    lateinit var searchView: SearchView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchView = SearchView(this)
        setContentView(searchView.contentView)
    }
}
