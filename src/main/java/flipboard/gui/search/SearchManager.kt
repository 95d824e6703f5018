package flipboard.gui.search

import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import rx.Observable
import rx.subjects.PublishSubject

/** Carries search answers to the views that show them (posted on the main thread). */
class SearchManager {
    val eventBus = EventBus()
    /** The query whose results are shown; late suggestions for it are dropped. */
    var searched: String? = null

    class EventBus {
        private val subject = PublishSubject.create<SearchEvent>()

        fun events(): Observable<SearchEvent> = subject

        fun post(event: SearchEvent) = subject.onNext(event)
    }

    abstract class SearchEvent {
        class StreamLoaded(val result: SearchResultStream?) : SearchEvent()

        /** Suggestions for [query]; null when none could be loaded. */
        class TypeaheadLoaded(val query: String, val items: List<SearchResultItem>?) : SearchEvent()
    }
}
