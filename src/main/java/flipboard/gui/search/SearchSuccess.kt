package flipboard.gui.search

import android.widget.Toast
import flipboard.app.R
import flipboard.model.SearchResultStream
import rx.functions.Action1

/** Shows the search answer for [query] on the results page. */
internal class SearchSuccess(private val searchView: SearchView, private val query: String) : Action1<SearchResultStream> {

    override fun call(result: SearchResultStream?) {
        if (searchView.inputField.text.toString() != query) {
            // Writing the query into the field must not ask for suggestions.
            searchView.skipNextQuery = true
            searchView.inputField.setText(query)
        }
        searchView.searchManager.searched = query
        SuggestionsView.addRecent(searchView.inputField.context, query)
        searchView.searchManager.eventBus.post(SearchManager.SearchEvent.StreamLoaded(result))
        searchView.showMode(SearchView.SearchMode.SEARCH_RESULTS)
    }

    companion object {
        /** A failed search leaves the screen as it is and says so. */
        fun failed(searchView: SearchView) = Action1<Throwable> {
            Toast.makeText(searchView.inputField.context, R.string.search_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
