package flipboard.service;

import android.os.SystemClock;

import flipboard.model.FeedItem;
import flipboard.model.TocSection;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A section of content (a board, magazine, topic, profile or service feed) and its fetched items. */
public class Section {
    public static final String DEFAULT_SECTION_ID = "auth/cover";
    public static final String SERVICE_FLIPBOARD = "flipboard";
    public static final String FEED_TYPE_COVER = "cover";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_BOARD = "board";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_HEADER = "header";

    /** The section's id and metadata; meta, info and feed are the same object. */
    public final TocSection tocSection;
    public final TocSection meta;
    public final TocSection info;
    public final TocSection feed;

    /** Events of this section's fetches. */
    public final EventBus<SectionEvent> itemEventBus = new EventBus<>();
    /** Changes of the section itself, such as an invite to contribute. */
    public final Subject<Change, Change> sectionChangedSubject = new SerializedSubject<>(PublishSubject.<Change>create());

    /** Ids of the items tapped in this section. */
    public final List<String> itemTaps = new ArrayList<>();
    public List<DiscoveryItem> followDiscoveryItems = Collections.emptyList();
    public boolean isFavorite;
    public boolean personalizeOnOpen;
    /** Set when the last fetch failed, so that the user taps to load again. */
    public boolean tapToReload;
    /** SystemClock.elapsedRealtime() of the last successful fetch, 0 before any. */
    public long lastFetchTime;
    /** SystemClock.elapsedRealtime() of the last refresh asked for (refreshSections). */
    public long lastRefreshTime;
    public long adId;
    public String adType;
    public String referringSectionId;

    private final List<FeedItem> items = new ArrayList<>();
    String pageKey;
    Observable<Section> currentFetch;

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
        this.meta = tocSection;
        this.info = tocSection;
        this.feed = tocSection;
    }

    public Section(String remoteid, String feedType, String title, String service, String imageUrl, boolean isPlaceholder) {
        this(new TocSection(remoteid, title, service, feedType));
        tocSection.imageUrl = imageUrl;
        tocSection.isPlaceholder = isPlaceholder;
    }

    public String title() {
        return tocSection.title;
    }

    public String getTitle() {
        return tocSection.title != null ? tocSection.title : "";
    }

    public String getService() {
        return tocSection.service != null ? tocSection.service : SERVICE_FLIPBOARD;
    }

    public String getServiceName() {
        return getService();
    }

    public String partnerId() {
        return tocSection.partnerId;
    }

    /** The item density the user chose for this section, or null for the default. */
    public String itemDensityOverride() {
        return FlipboardManager.getPreferences().getString("item_density_" + tocSection.remoteid, null);
    }

    public boolean isCover() {
        return DEFAULT_SECTION_ID.equals(tocSection.remoteid);
    }

    public boolean isPlaceholder() {
        return tocSection.isPlaceholder;
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(tocSection.feedType);
    }

    public boolean isMagazine() {
        return FEED_TYPE_MAGAZINE.equals(tocSection.feedType);
    }

    public boolean isBoard() {
        return FEED_TYPE_BOARD.equals(tocSection.feedType);
    }

    /** A board the signed-in user made. */
    public boolean isUserBoard() {
        User user = FlipboardManager.instance != null ? FlipboardManager.instance.user : null;
        return isBoard() && user != null && user.getUid().equals(tocSection.userid);
    }

    public boolean isProfile() {
        return FEED_TYPE_PROFILE.equals(tocSection.feedType);
    }

    public boolean isHeaderSection() {
        return FEED_TYPE_HEADER.equals(tocSection.feedType);
    }

    public boolean isFetching() {
        return currentFetch != null;
    }

    /** Whether the section is not (yet) among the user's sections as the server last listed them. */
    public boolean needsSync() {
        FlipboardManager manager = FlipboardManager.instance;
        return manager != null && manager.user.findSection(tocSection.remoteid) == null;
    }

    /** Whether this section's id is the given one. */
    public boolean matchesId(String remoteid) {
        return remoteid != null && remoteid.equals(tocSection.remoteid);
    }

    /** Whether both sections show the same feed, whatever object holds them. */
    public boolean isSameSection(Section other) {
        return other != null && matchesId(other.tocSection.remoteid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Section && isSameSection((Section) o);
    }

    @Override
    public int hashCode() {
        return tocSection.remoteid != null ? tocSection.remoteid.hashCode() : 0;
    }

    /** The fetched items, in feed order. */
    public List<FeedItem> getFeedItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    void setItems(List<FeedItem> newItems, boolean append) {
        synchronized (items) {
            if (!append) {
                items.clear();
            }
            if (newItems != null) {
                items.addAll(newItems);
            }
        }
        prepareItems();
    }

    /** Links the children of groups to their group and drops the items the user hid. */
    public void prepareItems() {
        User user = FlipboardManager.instance != null ? FlipboardManager.instance.user : null;
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                FeedItem item = items.get(i);
                if (user != null && user.isHidden(item)) {
                    items.remove(i);
                } else if (item.items != null) {
                    for (FeedItem child : item.items) {
                        child.parentGroup = item;
                    }
                }
            }
        }
    }

    /** The running fetch: emits this section once when it ends. Completes at once when no fetch runs. */
    public Observable<Section> fetchObservable() {
        Observable<Section> fetch = currentFetch;
        return fetch != null ? fetch : Observable.<Section>empty();
    }

    void markFetched() {
        lastFetchTime = SystemClock.elapsedRealtime();
        tapToReload = false;
    }

    @Override
    public String toString() {
        return "Section[" + tocSection.remoteid + "]";
    }

    /** A publisher suggested for following in a topic section. */
    public static class DiscoveryItem {
        public final TocSection section;

        public DiscoveryItem(TocSection section) {
            this.section = section;
        }
    }

    /** Events of a fetch of this section's items. */
    public abstract static class SectionEvent {
        public final boolean loadMore;

        SectionEvent(boolean loadMore) {
            this.loadMore = loadMore;
        }

        public static class FetchStart extends SectionEvent {
            public FetchStart(boolean loadMore) {
                super(loadMore);
            }
        }

        /** The items were replaced by a fresh first page. */
        public static class Refresh extends SectionEvent {
            public Refresh() {
                super(false);
            }
        }

        public static class FetchEnd extends SectionEvent {
            public FetchEnd(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class FetchError extends SectionEvent {
            public final Throwable error;

            public FetchError(boolean loadMore, Throwable error) {
                super(loadMore);
                this.error = error;
            }
        }
    }

    /** Changes of a section. */
    public abstract static class Change {
        /** The user was invited to contribute to this magazine. */
        public static class InviteReceived extends Change {
            public final Invite invite;

            public InviteReceived(Invite invite) {
                this.invite = invite;
            }
        }
    }

    /** An invitation to contribute to a magazine. */
    public static class Invite {
        public String title;
        public String token;
        public String authorDisplayName;
    }
}
