package flipboard.model;

import java.util.List;

/** One item of a section's feed: an article, a status, a group of items, an ad or a page of its own. */
public class FeedItem {
    public static final String TYPE_RATE_ME = "rateMe";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_STORYBOARD = "storyboard";
    public static final String TYPE_SECTION_COVER = "sectionCover";
    public static final String TYPE_SECTION_LINK = "sectionLink";
    public static final String TYPE_AD = "ad";

    public String id;
    public String type;
    public String title;
    public String service;
    public String socialId;
    public String itemActivityId;
    public String sourceURL;
    public String sourceDomain;
    public String imageUrl;
    public String authorImage;
    public String authorDisplayName;
    public String authorUsername;
    public long dateCreated;
    public int nsfw;
    public String impressionValue;
    public Ad flintAd;
    public AdMetricValues adMetricValues;
    public List<FeedItem> items;
    public List<FeedItem> referredByItems;
    private FeedItem primaryItem;
    public transient FeedItem parentGroup;
    public String sectionid;

    public FeedItem() {
    }

    /** An item that links to a section. */
    public FeedItem(FeedSectionLink link) {
        this.type = TYPE_SECTION_LINK;
        this.id = link.remoteid;
        this.sectionid = link.remoteid;
        this.title = link.title;
        this.imageUrl = link.imageURL;
        this.sourceURL = link.sourceURL;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getService() {
        return service;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getItemActivityId() {
        return itemActivityId;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The image to show for this item: its own, else the first one among its children. */
    public String getAvailableImage() {
        if (imageUrl != null) {
            return imageUrl;
        }
        if (items != null) {
            for (FeedItem child : items) {
                String image = child.getAvailableImage();
                if (image != null) {
                    return image;
                }
            }
        }
        return null;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public String getImpressionValue() {
        return impressionValue;
    }

    public int getNsfw() {
        return nsfw;
    }

    /** The item this one stands for (a status that wraps a post names the post); itself otherwise. */
    public FeedItem getPrimaryItem() {
        return primaryItem != null ? primaryItem : this;
    }

    public boolean isGroup() {
        return TYPE_GROUP.equals(type);
    }

    public boolean isAlbum() {
        return TYPE_ALBUM.equals(type);
    }

    public boolean isStoryBoard() {
        return TYPE_STORYBOARD.equals(type);
    }

    public boolean isSectionCover() {
        return TYPE_SECTION_COVER.equals(type);
    }
}
