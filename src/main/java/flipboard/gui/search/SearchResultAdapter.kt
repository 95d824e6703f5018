/*
 * Turns a flat list of search result items into RecyclerView rows of five kinds, picked from each
 * item's feedType. getItemViewType maps the feedType to a view type number, onCreateViewHolder
 * inflates the holder for that number, and onBindViewHolder fills the holder and sets its tap
 * action. The owner replaces items wholesale and must notify the adapter itself. A tap on a
 * section row opens that section through SectionNavigator, while a tap on a "see all" row is
 * handed to onSeeAll, which the owner sets.
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.ThemeUtil
import flipboard.gui.TopicTagView
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SectionNavigator

internal class SearchResultAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list does not notify the RecyclerView, so the owner calls
     * notifyDataSetChanged after changing it.
     */
    var items: List<SearchResultItem> = emptyList()
    /** A tap on a "see all" row, with the category it keeps in remoteid. */
    var onSeeAll: (String) -> Unit = {}

    override fun getItemCount(): Int = items.size

    // View types: 0 topic, 1 magazine, 2 profile, 3 "see all", 4 category header
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Any feedType not matched here falls to view type 2 and is drawn with the profile layout.
        when (item.feedType) {
            SearchResultItem.FEED_TYPE_TOPIC     -> return 0
            SearchResultItem.FEED_TYPE_MAGAZINE  -> return 1
            SearchResultItem.FEED_TYPE_MORE      -> return 3
            SearchResultItem.FEED_TYPE_HEADER_SUB -> return 4
            else -> return 2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These numbers must match getItemViewType; any type without its own case here gets a
        // ProfileViewHolder.
        return when (viewType) {
            0    -> TopicViewHolder(parent)
            1    -> MagazineViewHolder(parent)
            3    -> SeeAllViewHolder(parent)
            4    -> HeaderViewHolder(parent)
            else -> ProfileViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // A section row opens its section, as a TOC tile does; a "see all" row asks for the category.
        if (holder !is HeaderViewHolder) holder.itemView.setOnClickListener {
            // A see-all item must carry a remoteid, since the !! throws on null; SearchResultsView
            // fills it from the category's moreResult.
            if (holder is SeeAllViewHolder) onSeeAll(item.remoteid!!)
            else SectionNavigator.open(activity, Section(item.remoteid, item.feedType, item.title, item.service, item.imageURL, false), "search")
        }
        if (holder is HeaderViewHolder) {
            // toUpperCase uses the default locale.
            holder.titleTextView.text = item.title.toUpperCase()
        } else if (holder is SeeAllViewHolder) {
            // String.format puts the category title into the string's format placeholder.
            holder.moreTextView.text = String.format(activity.getString(R.string.see_all_search_results), item.title)
        } else if (holder is TopicViewHolder) {
            holder.topicTagView.setTopicText(item.title)
        } else if (holder is MagazineViewHolder) {
            val context = holder.itemView.context
            // The gray box shows until the image loads.
            ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(item.imageURL).intoMediaView(holder.imageView)
            holder.titleTextView.text = item.title
            holder.descTextView.text = item.description
            // A null author gives an empty byline, so a recycled row never keeps the previous
            // magazine's author.
            holder.authorTextView.text = if (item.magazineAuthor == null)
                ""
            else
                String.format(context.getString(R.string.toc_magazine_byline), item.magazineAuthor)
            holder.metricsTextView.text = item.metricsDisplay
        } else if (holder is ProfileViewHolder) {
            // Without an image URL the default icon is set directly, so a recycled row does not
            // keep another item's picture.
            if (item.imageURL != null) {
                val context = holder.itemView.context
                ImageLoader.with(context)
                        .circleCrop().placeholder(R.drawable.icon_profile_down)
                        .load(item.imageURL)
                        .intoImageView(holder.imageView)
            } else {
                holder.imageView.setImageResource(R.drawable.icon_profile_down)
            }
            holder.titleTextView.text = item.title
            holder.subtitleTextView.text = item.description
        }
    }

    /**
     * Each holder inflates its layout without attaching it to parent, which RecyclerView does
     * itself, and binds its child views through ThemeUtil.bindView delegates.
     */
    private class TopicViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_search_result, parent, false)) {
        val topicTagView: TopicTagView by ThemeUtil.bindView(this, R.id.search_result_topic_tag)
    }

    private class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_search_result, parent, false)) {
        val imageView: FLMediaView by ThemeUtil.bindView(this, R.id.magazine_image)
        val titleTextView: FLStaticTextView by ThemeUtil.bindView(this, R.id.title_text)
        val authorTextView: FLStaticTextView by ThemeUtil.bindView(this, R.id.author_name)
        val descTextView: TextView by ThemeUtil.bindView(this, R.id.desc_text)
        val metricsTextView: FLStaticTextView by ThemeUtil.bindView(this, R.id.magazine_metrics)
    }

    private class ProfileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {
        val imageView: ImageView by ThemeUtil.bindView(this, R.id.result_icon)
        val titleTextView: TextView by ThemeUtil.bindView(this, R.id.title_text)
        val subtitleTextView: FLStaticTextView by ThemeUtil.bindView(this, R.id.sub_title_text)
    }

    private class SeeAllViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_see_all, parent, false)) {
        val moreTextView: FLStaticTextView by ThemeUtil.bindView(this, R.id.see_all_text)
    }

    /**
     * Header rows get no tap listener from onBindViewHolder and only show the upper-cased title.
     */
    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_row_header, parent, false)) {
        val titleTextView: TextView by ThemeUtil.bindView(this, R.id.title)
    }
}
