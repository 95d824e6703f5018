package flipboard.gui.search

import rx.functions.Action0
import kotlin.jvm.internal.Ref

/** Ends a suggestion request; when no answer came (error or none), the typeahead page says so. */
internal class SuggestDone(private val suggestQuery: SuggestQuery, private val loading: Ref.BooleanRef, private val input: String) : Action0 {

    override fun call() {
        if (loading.element && input != suggestQuery.searchView.searchManager.searched) {
            loading.element = false
            suggestQuery.searchView.searchManager.eventBus.post(SearchManager.SearchEvent.TypeaheadLoaded(input, null))
            suggestQuery.searchView.showMode(SearchView.SearchMode.TYPEAHEAD)
        }
    }
}
