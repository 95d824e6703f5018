/*
 * Turns a section's fetched items into flip pages, laying out only a few pages past the current
 * one. Items move from section.feedItems into the pendingItems queue when a fetch ends, and
 * refreshPages takes them from the front to build pages after the fixed header page. While active,
 * a subscription to the section's item events rebuilds the pages on each fetch end, on the main
 * thread. Each change is handed to onPages as a copy through onPagesChanged. saveBundle and
 * restoreState carry the count of laid-out items across a restart.
 */
package flipboard.gui.section

import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import rx.Subscription

/** Lays a section's fetched items (pendingItems) out into pages, a few pages ahead of the current one. */
class SectionPaginator(val section: Section, private val onPages: (List<PageState>) -> Unit, pullToRefresh: Boolean,
                       val activityLauncher: () -> FlipboardActivity?, showScrubber: Boolean) {
    /**
     * Handler for the main thread; fetch ends, relayouts and off-thread page updates are posted
     * through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Index 0 is the header page; relayout and every reset rebuild the list from it.
     */
    var pages: MutableList<PageState> = mutableListOf(PageState(PageState.Type.HEADER, emptyList()))
        private set
    /**
     * Fetched items not yet on a page, in feed order; refreshPages takes them from the front.
     */
    val pendingItems = ArrayList<FeedItem>()
    /**
     * How many of section.feedItems have already been queued; a load-more adds only the items past
     * this count.
     */
    private var known = 0
    var currentIndex = 0
    var endOfFeedLogged = false
    /**
     * Width and height in pixels; zero means not yet measured, and itemsPerPage then uses 3.
     */
    var width = 0
    var height = 0
    val usageTracker = SectionViewUsageTracker()
    var refreshSubscription: Subscription? = null

    /**
     * Replaces the queue only; known is left unchanged.
     */
    fun setPendingItems(items: List<FeedItem>) {
        pendingItems.clear()
        pendingItems.addAll(items)
    }

    fun replacePages(newPages: List<PageState>) {
        pages = newPages.toMutableList()
    }

    fun onPagesChanged() {
        // A copy, so pages added later cannot change what the callback is given.
        val snapshot = pages.toList()
        if (Looper.myLooper() == Looper.getMainLooper()) onPages(snapshot) else main.post { onPages(snapshot) }
    }

    /**
     * The header counts as a page: with 4 pages, index 2 gives true and index 3 gives false.
     */
    fun hasMorePages() = currentIndex < pages.size - 1

    /** One item per 200 dp of height (up to 3), twice as many on wide screens; density setting adds or removes one. */
    private fun itemsPerPage(): Int {
        // Pixels in 200 dp. At density 2 this is 400: a 1000 px height gives 2 rows, a 1800 px
        // width gives 2 columns (1800 / 400 / 2 = 2.25), so the base is 4.
        val dp = Resources.getSystem().displayMetrics.density * 200
        val base = if (width <= 0 || height <= 0) 3 else (height / dp).toInt().coerceIn(1, 3) * (width / dp / 2).toInt().coerceIn(1, 2)
        // "more" adds one, "fewer" takes one away, and the result is never below 1.
        return (base + when (section.itemDensityOverride()) { "more" -> 1; "fewer" -> -1; else -> 0 }).coerceAtLeast(1)
    }

    /**
     * True for items that may share a regular page with others.
     */
    private fun plain(item: FeedItem) = item.type != FeedItem.TYPE_RATE_ME && !item.isGroup && item.flintAd == null

    /**
     * Builds pages until index until exists or the queue is empty; with currentIndex 0 it stops at
     * 4 pages, the header plus 3.
     */
    fun refreshPages(until: Int = currentIndex + 3) {
        while (pendingItems.isNotEmpty() && pages.size <= until) {
            val first = pendingItems.removeAt(0)
            pages.add(when {
                // Rate-me items, groups and ads each get a page of their own.
                first.type == FeedItem.TYPE_RATE_ME -> PageState(PageState.Type.RATE_ME, listOf(first))
                // The group's children fill the page, and the group is kept as the parent so
                // relayout can queue it again whole.
                first.isGroup -> PageState(PageState.Type.GROUP, first.items.orEmpty(), first)
                first.flintAd != null && first.type == FeedItem.TYPE_AD -> PageState(PageState.Type.AD, listOf(first))
                else -> {
                    val run = mutableListOf(first)
                    // Adds following items up to the page size and stops at the first one that is
                    // not plain, so that item starts the next page.
                    while (run.size < itemsPerPage() && pendingItems.isNotEmpty() && plain(pendingItems[0])) run.add(pendingItems.removeAt(0))
                    PageState(PageState.Type.REGULAR, run)
                }
            })
        }
    }

    /** Near the end, fetches more items unless they come by pulling up at the end. */
    fun prefetch(index: Int) {
        // Fetches only outside pull-to-load mode and while no fetch is running, within 3 pages of
        // the end, with less than two pages of items queued. With 10 pages, index 7 and 3 items a
        // page, fewer than 6 queued items trigger it.
        if (FlipboardManager.instance.loadMoreSettings.mode != LoadMoreMode.PULL_TO_LOAD && !section.isFetching()
                && pages.size - index <= 3 && pendingItems.size < itemsPerPage() * 2) {
            SectionFetcher.fetchMore(section)
        }
    }

    fun onIdle() = refreshPages()

    fun injectFollowDiscovery(index: Int) {
        val discovery = section.followDiscoveryItems
        // Inserts the page right after index, at most once across all pages, and only when there
        // are discovery items.
        if (discovery.isNotEmpty() && index < pages.size && pages.none { it.type == PageState.Type.FOLLOW_DISCOVERY }) {
            pages.add(index + 1, PageState(PageState.Type.FOLLOW_DISCOVERY, emptyList(), null, discovery))
            // Stores when discovery was last shown in the section's metadata.
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
    }

    /** While active, rebuilds the pages on each fetch of the section; fetches an empty section. */
    fun setActive(active: Boolean) {
        // Cancels the earlier subscription first, so at most one is live.
        refreshSubscription?.unsubscribe()
        refreshSubscription = if (!active) null else section.itemEventBus.events().subscribe { event ->
            if (event is Section.SectionEvent.FetchEnd) main.post { onFetchEnd(event.loadMore) }
        }
        if (active && section.feedItems.isEmpty()) SectionFetcher.fetch(section, false)
    }

    /**
     * A full fetch resets to the header alone and queues every item again; a load-more only
     * appends the items past known.
     */
    private fun onFetchEnd(loadMore: Boolean) {
        val items = section.feedItems
        if (!loadMore) {
            known = 0
            pendingItems.clear()
            pages = mutableListOf(PageState(PageState.Type.HEADER, emptyList()))
            endOfFeedLogged = false
        }
        pendingItems.addAll(items.drop(known))
        known = items.size
        refreshPages()
        onPagesChanged()
    }

    /** Lays the items out again for a new width and height. */
    fun relayout() = main.post {
        // Takes back every laid-out item except the header and follow-discovery pages; a group
        // page returns its parent, not its children.
        val laid = pages.drop(1).filter { it.type != PageState.Type.FOLLOW_DISCOVERY }.flatMap { page -> page.parentItem?.let { listOf(it) } ?: page.items }
        // Put in front of the queue, so feed order is kept.
        pendingItems.addAll(0, laid)
        pages = mutableListOf(PageState(PageState.Type.HEADER, emptyList()))
        refreshPages()
        onPagesChanged()
    }

    /** Lays out as many items as the saved state had laid out (all pages fresh without a state). */
    fun restoreState(bundle: Bundle?) {
        // The reset also publishes the pages; without a bundle that is the only publish.
        onFetchEnd(false)
        val laid = bundle?.getInt("laid_out") ?: return
        // Each pass adds exactly one page, until the laid-out count reaches the saved one: with 30
        // items and 12 saved, it stops once 18 or fewer are queued.
        while (pendingItems.isNotEmpty() && section.feedItems.size - pendingItems.size < laid) refreshPages(pages.size)
        onPagesChanged()
    }

    fun canSaveState() = pages.size > 1

    /**
     * Laid-out count is items fetched minus items still queued, read back by restoreState.
     */
    fun saveBundle() = Bundle().apply { putInt("laid_out", section.feedItems.size - pendingItems.size) }

    override fun toString() = "SectionPaginator(" + section.feed.remoteid + ", " + pages.size + " pages)"
}
