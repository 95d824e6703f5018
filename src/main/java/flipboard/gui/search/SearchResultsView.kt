/*
 * Owns the RecyclerView that shows search results and fills its adapter from StreamLoaded events
 * on the SearchManager event bus. Each event's categories are flattened into header, result and
 * "see all" rows, and then the list is redrawn and scrolled to the top. A "see all" tap runs a
 * FlapService search in see-more mode for the query in searchManager.searched, and posts its
 * categories back onto the bus as a new StreamLoaded event, so the same path draws them. The event
 * subscription is observed on the main thread.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast

import rx.functions.Action1

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.toolbox.RxUtil
import flipboard.util.ViewObservables

internal class SearchResultsView(activity: FlipboardActivity, searchManager: SearchManager) {
    internal val recyclerView = RecyclerView(activity)
    /**
     * Another name for recyclerView; SearchView adds it to its flipper as the results page.
     */
    internal val listView = recyclerView
    internal val adapter = SearchResultAdapter(activity)

    init {
        recyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        recyclerView.setAdapter(adapter)
        // "See all" shows the category's full results for the shown query (FlapService's see-more mode).
        adapter.onSeeAll = { category ->
            FlipboardManager.instance.flapService.search(searchManager.searched, FlapService.SearchMode.MEDIUM_SEE_MORE, category, object : FlapService.SearchCallback {
                // Posting through the view runs the bus post on the main thread, whatever thread
                // the callback comes on.
                override fun onCategoryResultsMore(query: String, categories: List<SearchResultCategory>, seeMore: String) {
                    recyclerView.post { searchManager.eventBus.post(SearchManager.SearchEvent.StreamLoaded(SearchResultStream().apply { stream = categories })) }
                }

                override fun onSearchError(error: Throwable, query: String, requestId: Long) {
                    // The toast is likewise posted so it is shown on the main thread.
                    recyclerView.post { Toast.makeText(activity, R.string.search_failed, Toast.LENGTH_SHORT).show() }
                }

                // Only the see-more result and errors matter in this mode, so the other callbacks
                // do nothing.
                override fun onCategoryResults(query: String, categories: List<SearchResultCategory>) = Unit

                override fun onSearchEnd(query: String, requestId: Long) = Unit

                override fun onSearchItem(query: String, searchResultItem: SearchResultItem) = Unit
            })
        }

        // Events are observed on the main thread because the handler changes the adapter and
        // scrolls the view.
        RxUtil.observeOnMain(ViewObservables.bindToView(searchManager.eventBus.events(), recyclerView))
                .doOnNext(Action1<SearchManager.SearchEvent> { event ->
                    when(event) {
                        is SearchManager.SearchEvent.StreamLoaded -> {
                            // A null result or a null stream leaves the current rows unchanged.
                            event.result?.stream?.let { stream ->
                                // Each category becomes a header row, its results and an optional "see all" row
                                adapter.items = listOf()
                                // Rows follow the category order of the stream.
                                for (category in stream) {
                                    var item = SearchResultItem()
                                    item.title = category.categoryTitle
                                    item.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB
                                    item.category = category.category
                                    adapter.items = adapter.items + item
                                    // Each + builds a new list; for example a category with 3
                                    // results and a moreResult adds 5 rows: header, 3 results,
                                    // see-all.
                                    adapter.items = adapter.items + category.searchResultItems
                                    // The see-all row keeps moreResult as its remoteid, which the
                                    // adapter passes to onSeeAll, and the category title for its
                                    // label.
                                    category.moreResult?.let { moreResult ->
                                        item = SearchResultItem()
                                        item.feedType = SearchResultItem.FEED_TYPE_MORE
                                        item.remoteid = moreResult
                                        item.title = category.categoryTitle
                                        adapter.items = adapter.items + item
                                    }
                                }
                                // After the loop, so a stream without categories clears the rows too.
                                adapter.notifyDataSetChanged()
                                // A new result set always starts at its first row.
                                recyclerView.scrollToPosition(0)
                            }
                        }
                    }

                }).subscribe()
    }
}
