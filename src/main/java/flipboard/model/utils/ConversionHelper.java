/*
 * Builds a section link for an item from a section's remote id, title and image, with the given
 * feed type.
 */
package flipboard.model.utils;

import flipboard.model.FeedSectionLink;
import flipboard.service.Section;

/** Turns app objects into the model objects items carry. */
public class ConversionHelper {

    /**
     * sourceURL stays unset.
     */
    public static FeedSectionLink sectionToFeedSectionLink(Section section, String feedType) {
        FeedSectionLink link = new FeedSectionLink();
        link.remoteid = section.tocSection.remoteid;
        link.title = section.getTitle();
        link.imageURL = section.tocSection.imageUrl;
        link.feedType = feedType;
        return link;
    }
}
