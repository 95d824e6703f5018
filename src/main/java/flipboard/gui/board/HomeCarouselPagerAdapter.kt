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

/**
 * Pages of the home carousel: one SectionItem per section in list order, then the board-creation
 * page. Each section page owns a SectionPresenter that is created, restored and destroyed here.
 */
class HomeCarouselPagerAdapter(
        private val activity: FlipboardActivity,
        private val viewPager: HomeCarouselViewPager,
        private val headerView: HomeCarouselHeaderView,
        private val titles: SlidingTitleLayout,
        private val onTopicSelected: (TopicInfo) -> Unit,
        private val onHeaderProgress: (Section, Float) -> Unit
) : PagerAdapter() {

    private class PageHolder(val page: HomeCarouselPage, var position: Int, val view: View, val presenter: SectionPresenter?)

    /** Saved presenter state for one page index; handed to that page once, when it is built. */
    var restoredPresenterState: Pair<Int, Bundle>? = null
    private var sections: List<Section> = emptyList()
    val boardCreationPage: HomeCarouselPage.CreateBoard? = HomeCarouselPage.CreateBoard
    var pages: List<HomeCarouselPage> = listOf(HomeCarouselPage.CreateBoard)
        private set
    private val holders = mutableListOf<PageHolder>()

    val currentPosition: Int
        get() = viewPager.currentItem

    val currentFlipView: FlipView?
        get() = getSectionPresenter(currentPosition)?.flipView

    init {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                titles.setPosition(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                titles.setPosition(position, 0f)
                reportHeaderProgress(position)
            }
        })
    }

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence? = when (val page = pages.getOrNull(position)) {
        is HomeCarouselPage.SectionItem -> page.section.getTitle()
        is HomeCarouselPage.CreateBoard -> activity.getString(flipboard.app.R.string.home_carousel_create_board_title)
        null -> null
    }

    fun setSections(sections: List<Section>) {
        this.sections = sections
        pages = sections.map { HomeCarouselPage.SectionItem(it) } + HomeCarouselPage.CreateBoard
        notifyDataSetChanged()
        titles.setTitles((0 until count).map { getPageTitle(it)?.toString() ?: "" })
        titles.setPosition(currentPosition, 0f)
    }

    fun getSection(position: Int): Section? = (pages.getOrNull(position) as? HomeCarouselPage.SectionItem)?.section

    /** Page index of the section, or POSITION_NONE (or -1 when [noneIfMissing] is false) if absent. */
    @JvmOverloads
    fun getPosition(remoteId: String, noneIfMissing: Boolean = true): Int {
        val index = sections.indexOfFirst { it.tocSection.remoteid == remoteId }
        return if (index >= 0) index else if (noneIfMissing) POSITION_NONE else -1
    }

    fun isFindYourPassionPage(position: Int): Boolean = pages.getOrNull(position) is HomeCarouselPage.CreateBoard

    fun getSectionPresenter(position: Int): SectionPresenter? = holders.firstOrNull { it.position == position }?.presenter

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val holder = when (page) {
            is HomeCarouselPage.CreateBoard -> PageHolder(page, position, BoardsRecyclerView(activity, onTopicSelected), null)
            is HomeCarouselPage.SectionItem -> {
                val active = position == currentPosition && activity.isActive()
                val presenter = SectionPresenter("home_carousel", true, page.section, null, true, false, false, false, active, { activity })
                val restored = restoredPresenterState
                if (restored != null && restored.first == position) {
                    restoredPresenterState = null
                    presenter.restoreState(restored.second)
                } else {
                    presenter.restoreState(null)
                }
                presenter.flipView.setOnStateChangedListener(object : FlipView.StateChangeListener {
                    override fun onStateChanged(state: FlipView.FLIP_STATE) {
                        if (state == FlipView.FLIP_STATE.IDLE) reportHeaderProgress(position)
                    }
                })
                // On tablets the flip view sits inside a scrubber layout: add the detached root.
                PageHolder(page, position, presenter.flipView.rootView, presenter)
            }
        }
        container.addView(holder.view)
        holders.add(holder)
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val holder = obj as PageHolder
        container.removeView(holder.view)
        holders.remove(holder)
        holder.presenter?.destroy()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = (obj as PageHolder).view === view

    override fun getItemPosition(obj: Any): Int {
        val holder = obj as PageHolder
        return when (holder.page) {
            is HomeCarouselPage.CreateBoard -> {
                holder.position = pages.size - 1
                holder.position
            }
            is HomeCarouselPage.SectionItem -> {
                val now = getSection(holder.position)
                // A section page is kept only if the same section is still at the same index.
                if (now != null && now.tocSection.remoteid == holder.page.section.tocSection.remoteid) POSITION_UNCHANGED else POSITION_NONE
            }
        }
    }

    /** 1f while the shown section's cover (with its header) is up, 0f once it has been flipped away. */
    private fun reportHeaderProgress(position: Int) {
        if (position != currentPosition) return
        val section = getSection(position)
        if (section == null) {
            headerView.alpha = 1f
            return
        }
        val flipView = getSectionPresenter(position)?.flipView ?: return
        val progress = if (flipView.currentItem == 0) 1f else 0f
        headerView.alpha = progress
        onHeaderProgress(section, progress)
    }
}
