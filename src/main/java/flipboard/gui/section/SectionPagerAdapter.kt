/*
 * Adapts a list of PageState objects to page views for a section. Each page's view is built once
 * on first request and kept in an identity map, so later calls return the same view and ignore
 * convertView. Replacing pages does not notify; refresh does, after dropping the views of pages no
 * longer listed. Header pages inflate a toolbar and title, and rate-me pages link to the store
 * listing. The rest stack feed items, with discovery sections first on follow pages.
 */
package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SectionNavigator
import java.util.IdentityHashMap

/** The views of a section's pages: header (title, menu), items (title, author, image), rate-me, sections to follow. */
class SectionPagerAdapter(private val activity: FlipboardActivity, private val section: Section,
                          private val menuListener: Toolbar.OnMenuItemClickListener, private val itemClickListener: View.OnClickListener,
                          private val titleClickListener: View.OnClickListener, onFlip: () -> Unit, navFrom: String,
                          private val showHeader: Boolean, showLoadMore: Boolean, showFollowPrompt: Boolean,
                          usageTracker: SectionViewUsageTracker, showScrubber: Boolean) : BaseAdapter() {
    var pages: List<PageState> = emptyList()
    /**
     * Keys compare by identity: a new PageState gets a new view even if its content matches an old
     * one.
     */
    private val views = IdentityHashMap<PageState, View>()

    override fun getCount() = pages.size

    fun count() = pages.size

    fun refresh() {
        // toSet uses equals, which PageState leaves to identity, so this keeps exactly the views
        // of listed pages.
        views.keys.retainAll(pages.toSet())
        notifyDataSetChanged()
    }

    override fun getItem(position: Int) = pages[position]

    /**
     * Ids are positions, so they are not stable across changes to pages.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = views.getOrPut(pages[position]) {
        val page = pages[position]
        when (page.type) {
            PageState.Type.HEADER -> header(parent)
            PageState.Type.RATE_ME -> text(R.string.section_rate_me).apply {
                // Opens the store listing for this app's own package through the market URI.
                setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))) }
            }
            else -> LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFFFFFFF.toInt())
                if (page.type == PageState.Type.FOLLOW_DISCOVERY) {
                    addView(text(R.string.section_follow_discovery))
                    for (item in page.discoveryItems) {
                        addView(text(0).apply {
                            text = item.section.title
                            // Each discovery row opens its section, tagged "follow_discovery".
                            setOnClickListener { SectionNavigator.open(activity, Section(item.section), "follow_discovery") }
                        })
                    }
                }
                page.items.forEach { addView(itemView(it, this)) }
            }
        }
    }

    private fun text(textId: Int) = TextView(activity).apply {
        // Zero leaves the text empty for the caller to set; size 20 is in sp, and the padding is
        // in pixels.
        if (textId != 0) setText(textId)
        textSize = 20f
        setPadding(24, 24, 24, 24)
    }

    private fun header(parent: ViewGroup): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.section_header_page, parent, false)
        val toolbar = view.findViewById(R.id.section_header_toolbar) as Toolbar
        toolbar.inflateMenu(R.menu.section_menu)
        val tablet = FlipboardManager.instance.isTablet
        // Magazine pages show edit and leave-as-contributor, profile pages show block and report,
        // and tablets show search and the content drawer.
        for ((id, shown) in listOf(R.id.section_edit_magazine to section.isMagazine(), R.id.section_remove_self_as_contributor to section.isMagazine(),
                R.id.section_block_user_toggle to section.isProfile(), R.id.section_report_user to section.isProfile(),
                R.id.section_open_search to tablet, R.id.section_open_content_drawer to tablet)) {
            toolbar.menu.findItem(id).isVisible = shown
        }
        toolbar.setOnMenuItemClickListener(menuListener)
        val title = view.findViewById(R.id.header_title_view) as TextView
        title.text = section.title()
        // INVISIBLE rather than GONE keeps the title's space when it is hidden.
        title.visibility = if (showHeader) View.VISIBLE else View.INVISIBLE
        title.setOnClickListener(titleClickListener)
        return view
    }

    private fun itemView(item: FeedItem, parent: ViewGroup): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.section_item_view, parent, false)
        (view.findViewById(R.id.section_item_title) as TextView).text = item.title
        (view.findViewById(R.id.section_item_author) as TextView).text = item.authorDisplayName
        ImageLoader.with(activity).load(item.availableImage).into(view.findViewById(R.id.section_item_image) as ImageView)
        // The shared itemClickListener can read the tapped item from the tag.
        view.tag = item
        view.setOnClickListener(itemClickListener)
        return view
    }
}
