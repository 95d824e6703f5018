package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ImageLoader
import flipboard.util.SectionNavigator
import java.util.IdentityHashMap

/** The adapter of a section's flip view is reached under both names. */
typealias SectionViewAdapter = SectionPagerAdapter

/**
 * Makes the views of a section's pages: the header page (title and menu), pages of items (title,
 * author, image), a group's page, the rate-me page, sections to follow, and a load-more page.
 */
class SectionPagerAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val menuListener: Toolbar.OnMenuItemClickListener,
        private val itemClickListener: View.OnClickListener,
        private val titleClickListener: View.OnClickListener,
        private val onFlip: () -> Unit,
        private val navFrom: String,
        private val showHeader: Boolean,
        private val showLoadMore: Boolean,
        private val showFollowPrompt: Boolean,
        private val usageTracker: SectionViewUsageTracker,
        private val showScrubber: Boolean) : BaseAdapter() {

    var groups: List<PageState> = emptyList()
    /** The pages, as other screens read them. */
    val pages: List<PageState>
        get() = groups
    private val pageViews = IdentityHashMap<PageState, View>()
    private var loadMoreView: View? = null

    /** A load-more page follows the pages when more items come by flipping rather than by pulling. */
    private fun hasLoadMorePage() = showLoadMore && groups.size > 1
            && FlipboardManager.instance.loadMoreSettings.mode != LoadMoreMode.PULL_TO_LOAD

    override fun getCount(): Int = groups.size + if (hasLoadMorePage()) 1 else 0

    fun count(): Int = getCount()

    /** Shows the current groups: views of pages that are gone are dropped. */
    fun refresh() {
        pageViews.keys.retainAll(groups.toSet())
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any? = groups.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val page = groups.getOrNull(position) ?: return loadMoreView ?: createLoadMorePage(parent).also { loadMoreView = it }
        return pageViews.getOrPut(page) {
            when (page.type) {
                PageState.Type.HEADER -> createHeaderPage(parent)
                PageState.Type.RATE_ME -> createRateMePage(parent)
                PageState.Type.FOLLOW_DISCOVERY -> createFollowDiscoveryPage(page, parent)
                else -> createItemsPage(page, parent)
            }
        }
    }

    private fun inflate(layout: Int, parent: ViewGroup): View = LayoutInflater.from(activity).inflate(layout, parent, false)

    private fun createHeaderPage(parent: ViewGroup): View {
        val view = inflate(R.layout.section_header_page, parent)
        val toolbar = view.findViewById(R.id.section_header_toolbar) as Toolbar
        toolbar.inflateMenu(R.menu.section_menu)
        val menu = toolbar.menu
        val magazine = section.isMagazine()
        val tablet = FlipboardManager.instance.isTablet
        menu.findItem(R.id.section_edit_magazine).isVisible = magazine
        menu.findItem(R.id.section_remove_self_as_contributor).isVisible = magazine
        menu.findItem(R.id.section_block_user_toggle).isVisible = section.isProfile()
        menu.findItem(R.id.section_report_user).isVisible = section.isProfile()
        menu.findItem(R.id.section_open_search).isVisible = tablet
        menu.findItem(R.id.section_open_content_drawer).isVisible = tablet
        toolbar.setOnMenuItemClickListener(menuListener)
        val title = view.findViewById(R.id.header_title_view) as TextView
        title.text = section.title()
        title.visibility = if (showHeader) View.VISIBLE else View.GONE
        title.setOnClickListener(titleClickListener)
        val user = FlipboardManager.instance.user
        if (showFollowPrompt && user.getSectionById(section.feed.remoteid) == null) {
            val follow = view.findViewById<View>(R.id.section_header_follow)
            follow.visibility = View.VISIBLE
            follow.setOnClickListener { follow(follow) }
        }
        return view
    }

    /** Adds the section to the user's sections on the server, then to the user. */
    private fun follow(button: View) {
        button.isEnabled = false
        val feed = section.feed
        FlipboardManager.instance.flapClient.network.addSection(feed.remoteid, feed.title, feed.imageUrl, feed.feedType)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    if (result.success) {
                        FlipboardManager.instance.user.addSection(section)
                        button.visibility = View.GONE
                    } else {
                        button.isEnabled = true
                    }
                }, { button.isEnabled = true })
    }

    private fun createItemsPage(page: PageState, parent: ViewGroup): View {
        val view = inflate(R.layout.section_items_page, parent)
        val groupTitle = view.findViewById(R.id.section_page_group_title) as TextView
        val groupItem = page.parentItem
        if (groupItem?.title != null) {
            groupTitle.text = groupItem.title
            groupTitle.visibility = View.VISIBLE
        }
        val container = view.findViewById(R.id.section_page_items) as LinearLayout
        for (item in page.items) {
            container.addView(createItemView(item, container), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        return view
    }

    /** One item: its title, its author and its image; a tap goes to the item click listener. */
    fun createItemView(item: FeedItem, parent: ViewGroup): View {
        val view = inflate(R.layout.section_item_view, parent)
        (view.findViewById(R.id.section_item_title) as TextView).text = item.title
        (view.findViewById(R.id.section_item_author) as TextView).text = item.authorDisplayName ?: item.sourceDomain
        val image = view.findViewById(R.id.section_item_image) as ImageView
        val imageUrl = item.availableImage
        if (imageUrl != null) {
            ImageLoader.with(activity).load(imageUrl).into(image)
        } else {
            image.visibility = View.GONE
        }
        view.tag = item
        view.setOnClickListener(itemClickListener)
        return view
    }

    private fun createRateMePage(parent: ViewGroup): View {
        val view = inflate(R.layout.section_rate_me_page, parent)
        (view.findViewById(R.id.section_rate_me_button) as Button).setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        }
        return view
    }

    private fun createFollowDiscoveryPage(page: PageState, parent: ViewGroup): View {
        val view = inflate(R.layout.section_items_page, parent)
        val title = view.findViewById(R.id.section_page_group_title) as TextView
        title.setText(R.string.section_follow_discovery_title)
        title.visibility = View.VISIBLE
        val container = view.findViewById(R.id.section_page_items) as LinearLayout
        for (discoveryItem in page.discoveryItems) {
            val row = inflate(R.layout.section_item_view, container)
            (row.findViewById(R.id.section_item_title) as TextView).text = discoveryItem.section.title
            row.findViewById<View>(R.id.section_item_author).visibility = View.GONE
            row.findViewById<View>(R.id.section_item_image).visibility = View.GONE
            row.setOnClickListener { SectionNavigator.open(activity, Section(discoveryItem.section), "follow_discovery") }
            container.addView(row)
        }
        return view
    }

    private fun createLoadMorePage(parent: ViewGroup): View {
        val view = inflate(R.layout.section_load_more_page, parent)
        view.findViewById<View>(R.id.section_load_more_button).setOnClickListener {
            if (!section.isFetching()) {
                SectionFetcher.fetchMore(section)
            }
        }
        return view
    }
}
