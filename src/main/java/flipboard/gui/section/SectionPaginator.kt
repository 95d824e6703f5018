package flipboard.gui.section

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Groups a section's feed items into pages. Fetched items wait in pendingItems and are laid out a
 * few pages ahead of the current one; the first page is always the header page.
 */
class SectionPaginator(
        val section: Section,
        private val onPages: (List<PageState>) -> Unit,
        private val pullToRefresh: Boolean,
        val activityLauncher: () -> FlipboardActivity?,
        private val showScrubber: Boolean) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var pageList: MutableList<PageState> = mutableListOf(PageState(PageState.Type.HEADER, emptyList()))
    val pages: List<PageState>
        get() = pageList
    private val pending = ArrayList<FeedItem>()
    val pendingItems: List<FeedItem>
        get() = pending
    /** Every item handed to this paginator, to tell new items of a fetch from known ones. */
    private val knownItems = HashSet<String>()
    /** Set when fetching more brought nothing new; cleared by a fresh fetch. */
    private var endOfItems = false
    private var version = 0

    var currentIndex = 0
    var endOfFeedLogged = false
    var width = 0
    var height = 0
    val usageTracker = SectionViewUsageTracker()
    var refreshSubscription: Subscription? = null

    fun setPendingItems(items: List<FeedItem>) {
        pending.clear()
        pending.addAll(items)
    }

    fun replacePages(newPages: List<PageState>) {
        pageList = newPages.toMutableList()
        version++
    }

    /** Hands the current pages to the callback on the main thread. */
    fun onPagesChanged() {
        val snapshot = pages.toList()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onPages(snapshot)
        } else {
            mainHandler.post { onPages(snapshot) }
        }
    }

    fun hasMorePages(): Boolean = currentIndex < pages.size - 1

    fun itemsPerPage(): Int {
        val base = if (width <= 0 || height <= 0) 3 else ((height / 320) * Math.max(1, width / 640)).coerceIn(1, 6)
        return when (section.itemDensityOverride()) {
            "more" -> base + 1
            "fewer" -> Math.max(1, base - 1)
            else -> base
        }
    }

    /** Lays out pending items into pages while fewer than LOOKAHEAD pages follow the current one. */
    fun refreshPages() {
        var added = false
        while (pending.isNotEmpty() && pageList.size <= currentIndex + LOOKAHEAD) {
            val first = pending.removeAt(0)
            pageList.add(when {
                first.type == FeedItem.TYPE_RATE_ME -> PageState(PageState.Type.RATE_ME, listOf(first))
                first.isGroup && !first.items.isNullOrEmpty() -> PageState(PageState.Type.GROUP, first.items!!.toList(), first)
                first.type == FeedItem.TYPE_AD && first.flintAd != null -> PageState(PageState.Type.AD, listOf(first))
                else -> {
                    val run = mutableListOf(first)
                    while (run.size < itemsPerPage() && pending.isNotEmpty() && isPlain(pending[0])) {
                        run.add(pending.removeAt(0))
                    }
                    PageState(PageState.Type.REGULAR, run)
                }
            })
            added = true
        }
        if (added) {
            version++
        }
    }

    private fun isPlain(item: FeedItem) =
            item.type != FeedItem.TYPE_RATE_ME && item.type != FeedItem.TYPE_AD && !(item.isGroup && !item.items.isNullOrEmpty())

    /** Fetches more items when the pages run out close to index, unless more come by pulling up at the end. */
    fun prefetch(index: Int) {
        if (FlipboardManager.instance.loadMoreSettings.mode != LoadMoreMode.PULL_TO_LOAD && !endOfItems && !section.isFetching() && pages.size - index <= LOOKAHEAD && pending.size < itemsPerPage() * 2) {
            SectionFetcher.fetchMore(section)
        }
    }

    /** Deferred work once a flip has settled: lay out the pages ahead. */
    fun onIdle() {
        refreshPages()
    }

    /** Puts a page of sections to follow after the page at index. */
    fun injectFollowDiscovery(index: Int) {
        val discovery = section.followDiscoveryItems
        if (discovery.isNullOrEmpty() || pages.any { it.type == PageState.Type.FOLLOW_DISCOVERY } || index >= pages.size) {
            return
        }
        pageList.add(index + 1, PageState(PageState.Type.FOLLOW_DISCOVERY, emptyList(), null, discovery.toList()))
        version++
        section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
    }

    /** Starts or stops following the section's fetches; the first start fetches an empty section. */
    fun setActive(active: Boolean) {
        if (active && refreshSubscription == null) {
            refreshSubscription = section.itemEventBus.events()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ event ->
                        if (event is Section.SectionEvent.FetchEnd) {
                            onFetchEnd(event.loadMore)
                        }
                    }, { error -> sectionLog.debug("Section events failed: " + error) })
            if (section.feedItems.isEmpty() && !section.isFetching()) {
                SectionFetcher.fetch(section, false)
            } else if (pages.size == 1 && pending.isEmpty()) {
                onFetchEnd(false)
            }
        } else if (!active) {
            refreshSubscription?.unsubscribe()
            refreshSubscription = null
        }
    }

    /** A fresh fetch starts the pages over; a fetch of more items queues the new ones. */
    private fun onFetchEnd(loadMore: Boolean) {
        val items = section.feedItems.toList()
        if (!loadMore) {
            knownItems.clear()
            pending.clear()
            pageList = mutableListOf(PageState(PageState.Type.HEADER, emptyList()))
            currentIndex = 0
            endOfFeedLogged = false
            endOfItems = false
        }
        val fresh = items.filter { item -> knownItems.add(key(item)) }
        if (loadMore && fresh.isEmpty()) {
            endOfItems = true
        }
        pending.addAll(fresh)
        version++
        refreshPages()
        onPagesChanged()
    }

    private fun key(item: FeedItem): String = item.id ?: System.identityHashCode(item).toString()

    /** Lays the regular items out again for the current width and height; safe off the main thread. */
    fun relayout() {
        val (startVersion, snapshot) = synchronized(this) { version to pages.toList() }
        val perPage = itemsPerPage()
        val result = ArrayList<PageState>()
        val run = ArrayList<FeedItem>()
        fun flush() {
            run.chunked(perPage).forEach { result.add(PageState(PageState.Type.REGULAR, it)) }
            run.clear()
        }
        for (page in snapshot) {
            if (page.type == PageState.Type.REGULAR) {
                run.addAll(page.items)
            } else {
                flush()
                result.add(page)
            }
        }
        flush()
        mainHandler.post {
            if (version == startVersion) {
                replacePages(result)
                currentIndex = currentIndex.coerceAtMost(result.size - 1)
                onPagesChanged()
            }
        }
    }

    /** Fills the pages from a saved bundle, or from the section's items when there is none. */
    fun restoreState(bundle: Bundle?) {
        val byKey = section.feedItems.associateBy { key(it) }
        val types = bundle?.getStringArrayList("page_types")
        val ids = bundle?.getStringArrayList("page_items")
        if (bundle != null && types != null && ids != null && types.size == ids.size) {
            val restored = ArrayList<PageState>()
            for (i in types.indices) {
                val type = PageState.Type.valueOf(types[i])
                val items = ids[i].split(',').filter { it.isNotEmpty() }.map { byKey[it] }
                if (items.any { it == null }) {
                    break
                }
                restored.add(when (type) {
                    PageState.Type.GROUP -> PageState(type, items.first()!!.items.orEmpty(), items.first())
                    PageState.Type.FOLLOW_DISCOVERY -> continue
                    else -> PageState(type, items.filterNotNull())
                })
            }
            if (restored.firstOrNull()?.type == PageState.Type.HEADER) {
                pageList = restored
                restored.flatMap { if (it.type == PageState.Type.GROUP) listOf(it.parentItem!!) else it.items }
                        .forEach { knownItems.add(key(it)) }
                pending.clear()
                pending.addAll(section.feedItems.filter { knownItems.add(key(it)) })
                version++
                onPagesChanged()
                return
            }
        }
        if (section.feedItems.isNotEmpty()) {
            onFetchEnd(false)
        } else {
            onPagesChanged()
        }
    }

    fun canSaveState(): Boolean = pages.size > 1

    fun saveBundle(): Bundle = Bundle().apply {
        putStringArrayList("page_types", ArrayList(pages.map { it.type.name }))
        putStringArrayList("page_items", ArrayList(pages.map { page ->
            if (page.type == PageState.Type.GROUP) key(page.parentItem!!) else page.items.joinToString(",") { key(it) }
        }))
    }

    override fun toString(): String = "SectionPaginator(" + section.feed.remoteid + ", " + pages.size + " pages)"

    companion object {
        /** Pages laid out ahead of the current one. */
        const val LOOKAHEAD = 3
    }
}
