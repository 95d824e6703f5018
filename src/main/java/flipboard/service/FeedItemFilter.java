/*
 * An item shows only with an id; a group or album also needs at least one child, and any other
 * item needs a title or an available image.
 */
package flipboard.service;

import flipboard.model.FeedItem;

/** Which items the app can show. */
public class FeedItemFilter {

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
