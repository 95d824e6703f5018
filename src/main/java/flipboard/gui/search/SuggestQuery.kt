/*
 * Maps each debounced input text to an observable. If skipNextQuery is set, one change is skipped.
 * Non-empty trimmed text starts an autosuggest network search, and blank text switches back to the
 * suggestions view. A shared loading flag connects SuggestResult and SuggestDone, and errors end
 * the request quietly.
 */
package flipboard.gui.search

import rx.functions.Func1
import rx.Observable

import flipboard.service.FlipboardManager
import flipboard.toolbox.RxUtil

import kotlin.jvm.internal.Ref

internal class SuggestQuery(internal val searchView: SearchView) : Func1<Any?, Observable<*>> {
    override fun call(text: Any?): Observable<*> {
        // The input must be a CharSequence, as the text-change stream emits.
        val input = (text as CharSequence).toString().trim()
        var observable: Observable<*>
        if (searchView.skipNextQuery) {
            searchView.skipNextQuery = false
            observable = Observable.just(null)
        } else if (input.length > 0) {
            val loading = Ref.BooleanRef()
            loading.element = true
            observable = RxUtil.observeOnMain(FlipboardManager.instance.networkClient.search(input, "autosuggest"))
                    .doOnNext(SuggestResult(this, input, loading))
                    .doOnTerminate(SuggestDone(this, loading,  input)).onErrorResumeNext(Observable.empty())
        } else {
            searchView.showMode(SearchView.SearchMode.SUGGESTIONS)
            observable = Observable.just(null)
        }

        return observable

    }
}
