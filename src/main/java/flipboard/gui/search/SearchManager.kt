package flipboard.gui.search

import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Carries the search screen's results to the views that show them. Events are posted on the main thread.
 */
class SearchManager {
    val eventBus = EventBus()

    class EventBus {
        private val subject = PublishSubject.create<SearchEvent>()

        fun events(): Observable<SearchEvent> = subject

        fun post(event: SearchEvent) = subject.onNext(event)
    }

    abstract class SearchEvent {
        /** The section search's answer; null leaves the shown results as they are. */
        class StreamLoaded(val result: SearchResultStream?) : SearchEvent()

        /** The autosuggestions for [query]; null when none could be loaded. */
        class TypeaheadLoaded(val query: String, val items: List<SearchResultItem>?) : SearchEvent()
    }
}
