package flipboard.model;

/**
 * A section's id and metadata, as the server lists it (the user's sections, search, favorites).
 * One object per Section, reached there as tocSection, meta, info and feed.
 */
public class TocSection {
    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public String imageUrl;
    public String userid;
    public String rootTopic;
    public String partnerId;
    public String authorUsername;
    public String profileSectionLink;
    public boolean isPlaceholder;
    public long lastShownFollowDiscoveryTimeMillis;

    public TocSection() {
    }

    public TocSection(String remoteid, String title, String service, String feedType) {
        this.remoteid = remoteid;
        this.title = title;
        this.service = service;
        this.feedType = feedType;
    }

    public String getRemoteid() {
        return remoteid;
    }
}
