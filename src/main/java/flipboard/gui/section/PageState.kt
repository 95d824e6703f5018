package flipboard.gui.section

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * One page of a section's flip view: its kind and the items it shows.
 */
class PageState(
        val type: Type,
        val items: List<FeedItem>,
        val parentItem: FeedItem? = null,
        val discoveryItems: List<Section.DiscoveryItem> = emptyList()) {

    enum class Type { HEADER, REGULAR, GROUP, AD, RATE_ME, FOLLOW_DISCOVERY }

    class GroupHolder(val item: FeedItem)

    class AdHolder(val ad: Ad)

    /** The group item a GROUP page was made from. */
    val groupHolder: GroupHolder? = if (type == Type.GROUP && parentItem != null) GroupHolder(parentItem) else null

    /** The ad an AD page shows. */
    val adHolder: AdHolder? = if (type == Type.AD) items.firstOrNull()?.flintAd?.let { AdHolder(it) } else null

    /** True until a visit of the section that showed this page has been logged. */
    var isNew: Boolean = true
}
