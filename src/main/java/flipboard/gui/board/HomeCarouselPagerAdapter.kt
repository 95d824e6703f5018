/*
 * Backs the home ViewPager with one page per section followed by the board-creation grid. A
 * PageHolder is kept for each live page, so presenters can be found by position. setSections
 * rebuilds the page list and titles, and the pager then asks getItemPosition whether each existing
 * page is kept or rebuilt. Scrolling moves the sliding titles, and when a section page settles,
 * the header's alpha and onHeaderProgress report whether its cover shows.
 */
package flipboard.gui.board

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.section.SectionPresenter
import flipboard.model.TopicInfo
import flipboard.service.Section

/** One page per section (each with its SectionPresenter), then the board-creation page. */
class HomeCarouselPagerAdapter(
        private val activity: FlipboardActivity,
        private val viewPager: HomeCarouselViewPager,
        private val headerView: HomeCarouselHeaderView,
        private val titles: SlidingTitleLayout,
        private val onTopicSelected: (TopicInfo) -> Unit,
        private val onHeaderProgress: (Section, Float) -> Unit
) : PagerAdapter() {

    /**
     * position is mutable so the board-creation holder can move to the new last index. Section
     * holders keep their position and are rebuilt instead when their section moves.
     */
    private class PageHolder(val page: HomeCarouselPage, var position: Int, val view: View, val presenter: SectionPresenter?)

    /**
     * Holds a saved presenter state paired with its page index. The first section page
     * instantiated at that index takes it, and it is cleared then.
     */
    var restoredPresenterState: Pair<Int, Bundle>? = null
    private var sections: List<Section> = emptyList()
    val boardCreationPage: HomeCarouselPage.CreateBoard? = HomeCarouselPage.CreateBoard
    /**
     * Sections come first in order, then CreateBoard, so a section's list index equals its page
     * position.
     */
    var pages: List<HomeCarouselPage> = listOf(HomeCarouselPage.CreateBoard)
        private set
    private val holders = mutableListOf<PageHolder>()

    val currentPosition: Int
        get() = viewPager.currentItem

    /**
     * Null on the board-creation page, or while the current page has no live holder.
     */
    val currentFlipView: FlipView?
        get() = getSectionPresenter(currentPosition)?.flipView

    init {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // The position is fractional, for example 1.3 while dragging from page 1 toward page
            // 2, so the titles follow the finger.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = titles.setPosition(position + positionOffset)

            override fun onPageSelected(position: Int) {
                titles.setPosition(position.toFloat())
                reportHeaderProgress(position)
            }
        })
    }

    override fun getCount(): Int = pages.size

    fun setSections(sections: List<Section>) {
        this.sections = sections
        // Sections [A, B] give pages [A, B, CreateBoard] and titles [A, B, create-board title]. A
        // null section title becomes an empty string.
        pages = sections.map { HomeCarouselPage.SectionItem(it) } + HomeCarouselPage.CreateBoard
        notifyDataSetChanged()
        titles.setTitles(sections.map { it.getTitle() ?: "" } + activity.getString(flipboard.app.R.string.home_carousel_create_board_title))
        // Resyncs the titles to the pager's current item after the list changes.
        titles.setPosition(currentPosition.toFloat())
    }

    /**
     * Null for the board-creation page and for positions out of range.
     */
    fun getSection(position: Int): Section? = (pages.getOrNull(position) as? HomeCarouselPage.SectionItem)?.section

    /** The section's page, else POSITION_NONE (or -1 when [noneIfMissing] is false). */
    @JvmOverloads
    fun getPosition(remoteId: String, noneIfMissing: Boolean = true): Int {
        // Matches on tocSection remote id. A missing id returns POSITION_NONE (-2) by default, or
        // -1 when noneIfMissing is false.
        val index = sections.indexOfFirst { it.tocSection.remoteid == remoteId }
        return if (index >= 0) index else if (noneIfMissing) POSITION_NONE else -1
    }

    fun isFindYourPassionPage(position: Int): Boolean = pages.getOrNull(position) is HomeCarouselPage.CreateBoard

    /**
     * Searches only live holders, so pages the pager has not created, or has destroyed, give null.
     */
    fun getSectionPresenter(position: Int): SectionPresenter? = holders.firstOrNull { it.position == position }?.presenter

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val holder = when (page) {
            is HomeCarouselPage.CreateBoard -> PageHolder(page, position, BoardsRecyclerView(activity, onTopicSelected), null)
            is HomeCarouselPage.SectionItem -> {
                // A presenter starts active only if its page is the one shown and the activity is
                // active.
                val active = position == currentPosition && activity.isActive()
                val presenter = SectionPresenter("home_carousel", true, page.section, null, true, false, false, false, active, { activity })
                val restored = restoredPresenterState?.takeIf { it.first == position }
                // The saved state is used once. Clearing it here means a later rebuild of the same
                // page starts fresh, and a null state is passed when nothing matches.
                if (restored != null) restoredPresenterState = null
                presenter.restoreState(restored?.second)
                presenter.flipView.setOnStateChangedListener(object : FlipView.StateChangeListener {
                    override fun onStateChanged(state: FlipView.FLIP_STATE) {
                        // position is fixed for a section holder because moved sections are
                        // rebuilt. Each return to idle rechecks the header, so flipping back to
                        // item 0 restores alpha 1.
                        if (state == FlipView.FLIP_STATE.IDLE) reportHeaderProgress(position)
                    }
                })
                // The root of the flip view's hierarchy is the page view added to the container.
                PageHolder(page, position, presenter.flipView.rootView, presenter)
            }
        }
        container.addView(holder.view)
        holders.add(holder)
        // The holder itself is the pager's key for the page, and isViewFromObject matches it back
        // to its view.
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val holder = obj as PageHolder
        container.removeView(holder.view)
        // The holder is removed before its presenter is destroyed, so position lookups stop
        // returning it.
        holders.remove(holder)
        holder.presenter?.destroy()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = (obj as PageHolder).view === view

    override fun getItemPosition(obj: Any): Int {
        val holder = obj as PageHolder
        if (holder.page is HomeCarouselPage.SectionItem) {
            // Kept only while the same section is still at the same index; otherwise rebuilt.
            val currentSection = getSection(holder.position)
            return if (currentSection?.tocSection?.remoteid == holder.page.section.tocSection.remoteid) POSITION_UNCHANGED else POSITION_NONE
        }
        // The board-creation holder moves to the new last index, for example from 2 to 3 when a
        // third section arrives. It is kept and moved rather than rebuilt.
        holder.position = pages.size - 1
        return holder.position
    }

    /** 1f while the shown section's cover (with the header) is up, 0f once flipped away. */
    private fun reportHeaderProgress(position: Int) {
        val section = getSection(position)
        val flipView = getSectionPresenter(position)?.flipView
        // Returns early for pages that aren't current, for the board-creation page, and for pages
        // with no live holder.
        if (position != currentPosition || section == null || flipView == null) return
        // The cover is flip item 0, which gives 1f. Any later item gives 0f, with nothing in
        // between.
        val progress = if (flipView.currentItem == 0) 1f else 0f
        headerView.alpha = progress
        onHeaderProgress(section, progress)
    }
}
