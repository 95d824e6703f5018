/*
 * Holds one search answer with its feed type, section id, text and image.
 */
package flipboard.model;

/** One search answer: a section, a header or a "more" row. */
public class SearchResultItem {
    /**
     * Values of feedType that mark topics, magazines, "more" rows and sub-headers.
     */
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_MORE = "more";
    public static final String FEED_TYPE_HEADER_SUB = "header_sub";

    /**
     * Empty unless the JSON gives a title.
     */
    public String title = "";
    public String feedType;
    public String category;
    public String remoteid;
    public String service;
    public String imageURL;
    public String description;
    public String magazineAuthor;
    public String metricsDisplay;
}
