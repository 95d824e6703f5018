/*
 * Holds one feed item as it is bound from JSON: its text, links, images, type and the ad it may
 * carry. A group lists its child items in items. The second constructor turns a section link into
 * an item pointing at that section. getAvailableImage looks for an image through the children, and
 * getPrimaryItem gives the wrapped item or the item itself.
 */
package flipboard.model;

import java.util.List;

/** One item of a section's feed: an article, a status, a group of items, an ad or a page of its own. */
public class FeedItem {
    /**
     * The values of type that get special pages in the paginator.
     */
    public static final String TYPE_RATE_ME = "rateMe";
    public static final String TYPE_AD = "ad";

    public String id, type, title, service, socialId, itemActivityId, sourceURL, sourceDomain, imageUrl, authorImage,
            authorDisplayName, authorUsername, impressionValue, sectionid;
    public long dateCreated;
    public int nsfw;
    public Ad flintAd;
    public AdMetricValues adMetricValues;
    /**
     * items holds a group's children.
     */
    public List<FeedItem> items, referredByItems;
    private FeedItem primaryItem;
    /**
     * Transient, so Gson neither writes nor reads the link to the group.
     */
    public transient FeedItem parentGroup;

    public FeedItem() {
    }

    /** An item linking to a section. */
    public FeedItem(FeedSectionLink link) {
        type = "sectionLink";
        id = sectionid = link.remoteid;
        title = link.title;
        imageUrl = link.imageURL;
        sourceURL = link.sourceURL;
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getTitle() { return title; }

    public String getService() { return service; }

    public String getSocialId() { return socialId; }

    public String getItemActivityId() { return itemActivityId; }

    public String getSourceURL() { return sourceURL; }

    public String getImageUrl() { return imageUrl; }

    public AdMetricValues getAdMetricValues() { return adMetricValues; }

    public String getImpressionValue() { return impressionValue; }

    public int getNsfw() { return nsfw; }

    /** Its own image, else its first child's. */
    public String getAvailableImage() {
        // Searches depth first: a group with no image, a first child without one and a second
        // child with one returns the second child's image.
        if (imageUrl == null && items != null) {
            for (FeedItem child : items) {
                if (child.getAvailableImage() != null) return child.getAvailableImage();
            }
        }
        return imageUrl;
    }

    /** The item this one wraps, else itself. */
    public FeedItem getPrimaryItem() { return primaryItem != null ? primaryItem : this; }

    /**
     * The type checks are false when type is null.
     */
    public boolean isGroup() { return "group".equals(type); }

    public boolean isAlbum() { return "album".equals(type); }

    public boolean isStoryBoard() { return "storyboard".equals(type); }

    public boolean isSectionCover() { return "sectionCover".equals(type); }
}
