package flipboard.model;

/** A link to a section, as carried by an item that points at it. */
public class FeedSectionLink {
    public String remoteid;
    public String title;
    public String imageURL;
    public String feedType;
    public String sourceURL;
}
