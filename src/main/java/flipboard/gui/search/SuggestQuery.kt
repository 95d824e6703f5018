package flipboard.gui.search

import d.c.g
import d.f_2

import flipboard.service.FlipboardManager
import flipboard.toolbox.RxUtil

import kotlin.jvm.internal.Ref

/**
 * Maps each text value from the input field to an autosuggest request, or to a no-op.
 */
internal class SuggestQuery(internal val searchView: SearchView) : g<Any?, f_2<*>> {
    override fun call(o: Any?): f_2<*> {
        // Throws ClassCastException if the emitted value is not a CharSequence.
        val input = (o as CharSequence).toString().trim()
        var observable: f_2<*>
        // A pending skip swallows one change even when the input is non-empty.
        if (searchView.skipNextQuery) {
            searchView.skipNextQuery = false
            observable = f_2.a(null)
        } else if (input.length > 0) {
            // One shared flag is handed to both SuggestResult and SuggestDone.
            val loading = Ref.BooleanRef()
            loading.element = true
            observable = RxUtil.observeOnMain(FlipboardManager.instance.networkClient.search(input, "autosuggest"))
                    .b(SuggestResult(this, input, loading))
                    .c(SuggestDone(this, loading,  input))
        } else {
            searchView.showMode(SearchView.SearchMode.SUGGESTIONS)
            observable = f_2.a(null)
        }

        return observable

    }
}
