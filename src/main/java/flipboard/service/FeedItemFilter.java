package flipboard.service;

import flipboard.model.FeedItem;

/** Which items the app can show. */
public class FeedItemFilter {

    /** Items of a known kind that have something to show. */
    public static boolean isSupported(FeedItem item) {
        if (item == null || item.id == null) {
            return false;
        }
        if (item.isGroup() || item.isAlbum()) {
            return item.items != null && !item.items.isEmpty();
        }
        return item.title != null || item.getAvailableImage() != null;
    }
}
