/*
 * Holds one page's type and items, wrapping the parent item for GROUP pages and the first item's
 * ad for AD pages.
 */
package flipboard.gui.section

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section

/** One page of a section: its kind and its items. */
class PageState(val type: Type, val items: List<FeedItem>, val parentItem: FeedItem? = null,
                val discoveryItems: List<Section.DiscoveryItem> = emptyList()) {
    enum class Type { HEADER, REGULAR, GROUP, AD, RATE_ME, FOLLOW_DISCOVERY }

    class GroupHolder(val item: FeedItem)

    class AdHolder(val ad: Ad?)

    val groupHolder = if (type == Type.GROUP) parentItem?.let { GroupHolder(it) } else null
    /**
     * An AD page needs at least one item, or construction throws.
     */
    val adHolder = if (type == Type.AD) AdHolder(items[0].flintAd) else null
    var isNew = true
}
