/*
 * Shows the user's followed sections as a two-column grid of tiles, with a search bar and a filter
 * button that narrow and re-sort the grid. Sections flow from the user's list into allSections
 * (without the leading cover section). updateList then derives displayedSections from the current
 * filter, query and sort order, and the adapter reads only that list. Dragging is allowed only
 * while nothing is filtered or re-sorted, so displayed positions match the user's list shifted by
 * one for the cover. Scrolling, pull-to-refresh and section-change events all end in
 * refreshStaleSections, which refetches old sections near the visible range.
 */
package flipboard.gui.personal

import android.content.Context
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionHostActivity
import flipboard.app.R
import flipboard.gui.ActionSheet
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.GridHeaderOffsetDecoration
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.ThemeUtil
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dragdrop.DragDropCallback
import flipboard.gui.section.options.SectionOptions
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.User
import flipboard.service.refreshSections
import flipboard.toolbox.ActivityUtil
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AndroidUtil
import flipboard.util.Logger
import flipboard.util.CheckableMenu
import flipboard.util.SectionNavigator
import java.util.concurrent.TimeUnit

class TocView @JvmOverloads constructor(context: Context, private val getActivity: () -> FlipboardActivity?, private val onSearchFocused: (() -> Unit)? = null) {

    /**
     * Resolved lazily from the context's resources on first use; the filter bar height also sets
     * how far the bar can slide and how far the refresh indicator is pushed down.
     */
    private val filterBarHeight by ThemeUtil.lazyDimension(context, R.dimen.toc_filter_bar_height)
    private val swipeRefreshOffset by ThemeUtil.lazyDimension(context, R.dimen.home_carousel_pull_to_refresh_offset)
    private val grayMedium by ThemeUtil.lazyColor(context, R.color.gray_medium)
    private val brandRed by ThemeUtil.lazyColor(context, R.color.brand_red)

    /**
     * Two columns, vertical, not reversed; the same layout manager is shared with the drag
     * callback and with refreshStaleSections for visible positions.
     */
    private val adapter = TocAdapter()
    private val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
    val contentView: View
    private val filterBarContainer: View
    private val searchBar: EditText
    private val filterButton: FLChameleonImageView
    private val swipeRefreshLayout: FLSwipeRefreshLayout
    private val recyclerView: RecyclerView

    /**
     * Every tile-worthy section in the user's order (cover removed); displayedSections below is
     * the filtered and sorted view of it that the adapter binds.
     */
    private val allSections = ArrayList<Section>()
    private val displayedSections = ArrayList<Section>()

    /**
     * The current filter state; these are written only at the end of updateList, so menu and
     * search handlers pass their new value together with the other two current ones.
     */
    private var filter = SectionFilter.ALL
    private var filterText: CharSequence = ""
    private var sortOrder = SortOrder.USER_DEFINED
    /**
     * True only while the grid shows everything in user order, which is what makes displayed
     * positions usable as positions in the user's section list.
     */
    private var reorderable: Boolean = false

    /**
     * Set by a completed drag so the one SECTIONS_CHANGED event that follows does not rebuild the
     * grid that already shows the new order; cleared by the next event of any kind.
     */
    private var skipNextUpdate: Boolean = false

    enum class SectionFilter {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES
    }

    enum class SortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.toc, null)
        filterBarContainer = contentView.findViewById(R.id.toc_filter_bar_container)
        searchBar = contentView.findViewById<EditText>(R.id.toc_search_bar)
        filterButton = contentView.findViewById<FLChameleonImageView>(R.id.toc_filter_button)
        swipeRefreshLayout = contentView.findViewById<FLSwipeRefreshLayout>(R.id.toc_swipe_refresh_layout)
        recyclerView = contentView.findViewById<RecyclerView>(R.id.toc_recyclerview)

        val searchIcon = ContextCompat.getDrawable(context, R.drawable.search)!!
        searchIcon.colorFilter = ColorUtil.createColorFilter(context, R.color.gray_medium)
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)

        // Search query changes, limited to one per 500 ms.
        val searchQuery = RxUtil.observeOnMain(RxTextView.textChanges(searchBar).debounce(500, TimeUnit.MILLISECONDS))

        // Each settled query re-runs the filter with the current filter and sort order and scrolls
        // back to the top.
        searchQuery.doOnNext { text -> applyFilter(filter, text, sortOrder) }.subscribe()

        // Returning false leaves the touch to the EditText itself, so cursor placement and the
        // keyboard still work; the callback only adds a notification and focus on press.
        searchBar.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                onSearchFocused?.invoke()
                searchBar.requestFocus()
            }
            false
        }

        // Each tap builds a fresh menu whose check marks mirror the current sort order and filter;
        // every item keeps the other two settings and changes just one.
        filterButton.setOnClickListener {
            val builder = CheckableMenu.create(context)

            builder.addItem(R.string.sort_toc_tiles_by_my_order, 0, sortOrder == SortOrder.USER_DEFINED, false) {
                applyFilter(filter, filterText, SortOrder.USER_DEFINED)
            }

            builder.addItem(R.string.sort_toc_tiles_alphabetical, 0, sortOrder == SortOrder.ALPHABETICAL, false) {
                applyFilter(filter, filterText, SortOrder.ALPHABETICAL)
            }

            CheckableMenu.addDivider(builder)

            builder.addItem(R.string.all_tiles, 0, filter == SectionFilter.ALL, false) {
                applyFilter(SectionFilter.ALL, filterText, sortOrder)
            }

            builder.addItem(R.string.sort_toc_tiles_by_just_people, 0, filter == SectionFilter.PROFILES, false) {
                applyFilter(SectionFilter.PROFILES, filterText, sortOrder)
            }

            builder.addItem(R.string.sort_toc_tiles_by_just_magazines, 0, filter == SectionFilter.MAGAZINES, false) {
                applyFilter(SectionFilter.MAGAZINES, filterText, sortOrder)
            }

            builder.addItem(R.string.sort_toc_tiles_by_social_sources, 0, filter == SectionFilter.SOCIAL_SOURCES, false) {
                applyFilter(SectionFilter.SOCIAL_SOURCES, filterText, sortOrder)
            }

            builder.show()
        }

        // Both indicator offsets are shifted by the filter bar height so the refresh spinner
        // appears below the bar that overlays the top of the list.
        swipeRefreshLayout.setRefreshIndicatorOffsets(filterBarHeight, swipeRefreshOffset + filterBarHeight)
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)

        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addItemDecoration(GridHeaderOffsetDecoration(2, filterBarHeight))
        recyclerView.addItemDecoration(GridSpacingDecoration(context))

        // The adapter is the callback's listener: it decides through canDrag whether a drag may
        // start and receives each move and the final drop.
        val callback = DragDropCallback(adapter, layoutManager, true)

        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)

        recyclerView.setAdapter(adapter)

        // Keeps the filter bar in step with scrolling and triggers stale-section checks whenever
        // the visible range may have settled or changed.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollY = 0f

            private var scrollState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A scroll coming to rest is the point where the visible tiles are known, so stale
                // ones near them are refreshed then.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshStaleSections(false)
                }

                // Only the change out of idle hides the keyboard, so a fling that goes from
                // dragging to settling does not hide it twice.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    ActivityUtil.hideSoftKeyboard(AndroidUtil.findActivity(contentView))
                }
                scrollState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // RecyclerView reports a zero offset after a layout pass that changes the visible
                // range, such as a data change, so that case also checks for stale tiles.
                if (dx == 0 && dy == 0) {
                    refreshStaleSections(false)
                }

                // The filter bar slides up by at most its own height and never below its resting place.
                val minScroll = -filterBarHeight.toFloat()
                // The offset follows the scroll, clamped to [-filterBarHeight, 0]; with a 48-pixel
                // bar, scrolling down 30 then 30 gives -30 then -48, and scrolling back up 20
                // gives -28.
                scrollY = (scrollY - dy).coerceIn(minScroll, 0f)
                filterBarContainer.translationY = scrollY
            }
        })

        // Fills the grid once from the user's current sections; later changes arrive through the
        // SECTIONS_CHANGED subscription below.
        setSections(FlipboardManager.instance.user.sections)

        // Zeroing every section's fetch time makes each one count as stale in the following check,
        // which then refreshes the padded visible range and marks it as user-initiated.
        swipeRefreshLayout.setOnRefreshListener {
            for (section in FlipboardManager.instance.allSections) {
                section.lastFetchTime = 0L
            }
            refreshStaleSections(true)
        }

        // Subscribes to section changes each time the refresh layout is attached, tying the stream
        // to that view; events are handled on the main thread.
        swipeRefreshLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                RxUtil.observeOnMain(AndroidUtil.bindToView(FlipboardManager.instance.user.eventBus
                        .events(User.Message.SECTIONS_CHANGED), v)).doOnNext { event: User.Event ->
                    if (!skipNextUpdate) {
                        setSections(event.user.sections)
                        refreshStaleSections(false)
                    }
                    skipNextUpdate = false
                }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Copies the input so the caller's list is never changed, drops a leading cover section (an
     * empty list is passed through), and redraws with the current filter without moving the scroll
     * position.
     */
    private fun setSections(value: List<Section>) {
        val sections = ArrayList(value)

        // The cover section is not shown as a tile
        if (sections.firstOrNull() != null && sections[0].isCover()) {
            sections.removeAt(0)
        }

        allSections.clear()
        allSections.addAll(sections)

        updateList(filter, filterText, sortOrder, false)
    }

    /**
     * Rebuilds displayedSections from allSections. For ALL, an empty or blank query and user
     * order, the list is copied as is. Otherwise it is narrowed by filter type, then by a
     * case-sensitive title match, and then sorted by title if alphabetical. The adapter is fully
     * redrawn, and the new settings are stored.
     */
    private fun updateList(newFilter: SectionFilter, newText: CharSequence, newOrder: SortOrder, resetScroll: Boolean) {
        displayedSections.clear()

        val showingAll = newFilter == SectionFilter.ALL
        val hasFilterQuery = newText.isNotBlank()
        val showingUserDefinedOrder = newOrder == SortOrder.USER_DEFINED

        val showingEverything = showingAll && !hasFilterQuery && showingUserDefinedOrder

        if (showingEverything) {
            displayedSections.addAll(allSections)
        } else {
            var sequence = allSections.asSequence()
            if (!showingAll) {
                sequence = sequence.filter { section -> filterOf(section) == newFilter }
            }
            if (hasFilterQuery) {
                sequence = sequence.filter { section -> section.getTitle().contains(newText) }
            }
            if (newOrder == SortOrder.ALPHABETICAL) {
                // Compares titles with String.compareTo, so the order is case-sensitive ("Zoo"
                // sorts before "apple"); sortedWith is stable, so equal titles keep the user's
                // order.
                sequence = sequence.sortedWith(Comparator<Section> { lhs, rhs -> lhs.getTitle().compareTo(rhs.getTitle()) })
            }

            displayedSections.addAll(sequence)
        }

        adapter.notifyDataSetChanged()

        if (resetScroll) scrollToTop()

        // Dragging is allowed only when displayedSections is a straight copy of allSections,
        // because onItemMove and onItemDrop treat displayed positions as positions in both lists.
        reorderable = showingEverything
        filter = newFilter
        filterText = newText
        sortOrder = newOrder

        // The button turns brand red whenever a type filter or alphabetical order is active; a
        // search query alone leaves it gray.
        filterButton.setDefaultColor(if (showingAll && showingUserDefinedOrder) grayMedium else brandRed)
    }

    /**
     * Every user-initiated change of filter, query or order goes through here and scrolls back to
     * the top, while section updates call updateList without resetting the scroll.
     */
    private fun applyFilter(filter: SectionFilter, text: CharSequence, order: SortOrder) = updateList(filter, text, order, resetScroll = true)

    /**
     * Looks at the visible tile range widened by two positions on each side and hands every
     * section in it that is older than SectionFetcher.STALE_AFTER_MS to refreshSections at once.
     * fromUserGesture is negated for the second argument. In every case that gets past the early
     * return, the refresh spinner is hidden 800 ms later, whether anything was refetched or not.
     */
    fun refreshStaleSections(fromUserGesture: Boolean) {
        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()
        val total = end - start + 1

        // Logs only when this logger is enabled; the tag is the app tag alone for the main logger
        // and the app tag plus the logger's name otherwise.
        tocLog.let { log ->
            if (log.isEnabled) {
                val tag = if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name
                Log.d(tag, "Visible indices: [$start, $end] | total: $total")
            }
        }

        if (total == 0) return

        // Works on a snapshot of displayedSections, so the indices checked below keep pointing at
        // the same sections throughout the loop.
        val sections = ArrayList(displayedSections)

        // The range is padded by two tiles on each side, which is one extra grid row above and
        // below, and clamped to the list; visible 4..9 in a 12-item list gives 2..11.
        val paddedStart = Math.max(0, start - 2)
        val paddedEnd = Math.min(end + 2, sections.size - 1)

        tocLog.let { log ->
            if (log.isEnabled) {
                val tag = if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name
                Log.d(tag, "Attempting to refresh sections at indices: $paddedStart -> $paddedEnd")
            }
        }

        val visibleStale = ArrayMap<Int, Section>(paddedEnd - paddedStart + 1)
        val elapsed = SystemClock.elapsedRealtime()

        (paddedStart..paddedEnd).forEach { index ->
            val section = sections[index]
            // Uses elapsedRealtime, the same clock the fetch times are compared against; a fetch
            // time of zero makes this the time since boot.
            val timeSinceUpdate = elapsed - section.lastFetchTime
            // Sections older than ten minutes are refreshed
            if (timeSinceUpdate > SectionFetcher.STALE_AFTER_MS) {
                tocLog.let { log ->
                    if (log.isEnabled) {
                        val tag = if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name
                        Log.d(tag, "Refreshing $index : ${section.getTitle()}")
                    }
                }
                visibleStale[index] = section
            } else {
                tocLog.let { log ->
                    if (log.isEnabled) {
                        val tag = if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name
                        Log.d(tag, "Skipping $index : ${section.getTitle()} (updated ${timeSinceUpdate / 1000f / 60f} minutes ago)")
                    }
                }
            }
        }

        if (!visibleStale.isEmpty()) {
            refreshSections(visibleStale.values, !fromUserGesture, 3)
        }

        swipeRefreshLayout.postDelayed({ swipeRefreshLayout.setRefreshing(false) }, 800)
    }

    /**
     * Binds displayedSections as tiles and, as the drag-drop listener, keeps allSections,
     * displayedSections and the user's stored order in step while tiles are dragged.
     */
    inner class TocAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragDropCallback.Listener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TocTileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tileHolder = holder as TocTileViewHolder
            tileHolder.tile.imageView.clear()
            // Gives tiles a placeholder color while their image loads, cycling through the four
            // colors by position; position 5 uses the second one.
            tileHolder.tile.placeholderColor = tileHolder.placeholders[position % tileHolder.placeholders.size]
            tileHolder.tile.setSection(displayedSections[position])

            tileHolder.tile.findViewById<View>(R.id.toc_grid_tile_options).setOnClickListener { anchor ->
                // The tile's position at click time: a drag moves tiles without binding them again.
                val position = tileHolder.adapterPosition
                val hostActivity = getActivity()
                if (hostActivity != null) {
                    val sheet = ActionSheet(hostActivity, anchor)

                    // Hidden for the first tile, which is already at the top; the target index 1
                    // is the first slot after the cover section in the user's list.
                    if (reorderable && position != 0) {
                        sheet.addOption(R.string.action_sheet_move_to_top) {
                            FlipboardManager.instance.user.moveSection(position + 1, 1)
                        }
                    }

                    // Adds the shared section options for the tapped section, using the activity
                    // that hosts this tile view.
                    SectionOptions.addItems(sheet, AndroidUtil.findActivity(tileHolder.itemView),
                            displayedSections[position],
                            UsageEvent.MethodEventData.overflow_menu,
                            "toc", false)

                    sheet.addOption(R.string.unfollow_button) {
                        // The section is looked up when the option is picked and captured, so the
                        // confirmation dialog acts on that section even if the grid changes while
                        // it is open.
                        val section = displayedSections[position]

                        AlertDialogFragment().apply {
                            setTitleRes(R.string.remove_subscription_alert_title)
                            setMessage(Format.format(hostActivity.getString(R.string.remove_subscription_alert_message), section.getTitle()))
                            setPositiveButtonRes(R.string.unfollow_button)
                            setNegativeButtonRes(R.string.cancel_button)
                            setListener(object : DialogListener {
                                override fun onPositiveButtonClicked() {
                                    // Unfollows on the user and the server; the grid is rebuilt
                                    // from the user's list by the SECTIONS_CHANGED event.
                                    FlipboardManager.instance.user.removeSection(section)
                                }
                            })
                        }.show(hostActivity, "unfollow_confirmation")
                    }
                    sheet.popup.show()
                }
            }
        }

        override fun getItemCount(): Int {
            return displayedSections.size
        }

        /**
         * Called repeatedly while a tile is dragged; the item is removed and reinserted at the
         * hovered position in both lists, so dragging from 2 over 5 puts it at 5 and shifts 3..5
         * up by one. This matches allSections only because canDrag limits drags to the unfiltered,
         * user-ordered view.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedPosition = draggedViewHolder.adapterPosition
            val hoverOverPosition = hoverOverViewHolder.adapterPosition

            allSections.add(hoverOverPosition, allSections.removeAt(draggedPosition))
            displayedSections.add(hoverOverPosition, displayedSections.removeAt(draggedPosition))

            notifyItemMoved(draggedPosition, hoverOverPosition)
        }

        /**
         * Only the final positions are saved to the user's list, once per drop; a drag that ends
         * where it started changes nothing.
         */
        override fun onItemDrop(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                // The local lists already show the new order, so the change event that follows is
                // not used to rebuild the grid.
                skipNextUpdate = true
                // The user's section list still contains the cover section in front
                FlipboardManager.instance.user.moveSection(fromPosition + 1, toPosition + 1)
            }
        }

        /**
         * Dragging is blocked whenever a filter, search query or alphabetical order is in effect.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean = reorderable

        inner class TocTileViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_grid_tile, parent, false)) {

            /**
             * The tile layout's root view must be a TocGridTile; the cast fails otherwise.
             */
            val tile: TocGridTile = itemView as TocGridTile
            val placeholders: IntArray = intArrayOf(
                    R.color.toc_tile_placeholder_1,
                    R.color.toc_tile_placeholder_2,
                    R.color.toc_tile_placeholder_3,
                    R.color.toc_tile_placeholder_4
            )

            init {
                // The position is read from the RecyclerView when the tile is clicked, so it stays
                // correct after drags and updates; the section then opens through the navigator or
                // the section host, depending on the home layout.
                tile.setOnClickListener { view ->
                    val position = recyclerView.getChildAdapterPosition(view)
                    val section = displayedSections[position]

                    getActivity()?.let { activity ->
                        when (FlipboardManager.instance.homeLayout) {
                            FlipboardManager.HomeLayout.HOME_CAROUSEL -> SectionNavigator.open(activity, section, "toc")

                            FlipboardManager.HomeLayout.TOC -> (activity as? SectionHostActivity)?.openSection(section, "contentGuide")
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The service check comes first, so any section not from the "flipboard" service counts as
         * a social source even if it is a profile; only sections from that service are split into
         * profiles and magazines.
         */
        fun filterOf(section: Section): SectionFilter {
            return when {
                section.getService() != "flipboard" -> SectionFilter.SOCIAL_SOURCES
                section.isProfile() -> SectionFilter.PROFILES
                else -> SectionFilter.MAGAZINES
            }
        }
    }

}
