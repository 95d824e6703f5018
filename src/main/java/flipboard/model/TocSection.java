package flipboard.model;

/** A section's id and metadata, as the server lists it (the user's sections, search, favorites). */
public class TocSection {
    public String remoteid, title, service, feedType, imageUrl, userid, rootTopic, partnerId, authorUsername, profileSectionLink;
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

    public String getRemoteid() { return remoteid; }
}
