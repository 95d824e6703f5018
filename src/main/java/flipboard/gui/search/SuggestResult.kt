/*
 * Handles a suggestion response: it posts the flattened results for the typed input and switches
 * to the typeahead page.
 */
package flipboard.gui.search

import flipboard.model.SearchResultStream
import rx.functions.Action1
import kotlin.jvm.internal.Ref

/** Shows the server's suggestions for [input] on the typeahead page. */
internal class SuggestResult(private val suggestQuery: SuggestQuery, private val input: String, private val loading: Ref.BooleanRef) : Action1<SearchResultStream> {

    override fun call(result: SearchResultStream?) {
        // Cleared first so SuggestDone posts no empty answer; a response for the query already
        // searched is dropped.
        loading.element = false
        if (input == suggestQuery.searchView.searchManager.searched) return
        val items = result?.stream.orEmpty().flatMap { it.searchResultItems.orEmpty() }
        suggestQuery.searchView.searchManager.eventBus.post(SearchManager.SearchEvent.TypeaheadLoaded(input, items))
        suggestQuery.searchView.showMode(SearchView.SearchMode.TYPEAHEAD)
    }
}
