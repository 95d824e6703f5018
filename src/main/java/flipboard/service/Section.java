/*
 * Wraps one TocSection and answers questions about it (cover, topic, board, board owned by the
 * user) from its fields, and holds what SectionFetcher fills in: the items, the next page key and
 * the running fetch. The items sit in a private list guarded by its own lock; readers get a copy,
 * and each replacement is followed by prepareItems. Two streams report on the section:
 * itemEventBus carries fetch progress, and sectionChangedSubject carries changes such as invites.
 * Equality and hash code go by remote id only, so two Section objects with the same id count as
 * one in sets and maps.
 */
package flipboard.service;

import android.os.SystemClock;
import flipboard.model.FeedItem;
import flipboard.model.TocSection;
import java.util.*;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/** A section (board, magazine, topic, profile, service feed) and its fetched items. */
public class Section {
    /**
     * isCover compares the remote id with this.
     */
    public static final String DEFAULT_SECTION_ID = "auth/cover";
    public static final String SERVICE_FLIPBOARD = "flipboard";
    public static final String FEED_TYPE_COVER = "cover";
    public static final String FEED_TYPE_TOPIC = "topic";

    /** The section's id and metadata; meta, info and feed are the same object. */
    public final TocSection tocSection, meta, info, feed;

    /**
     * SectionFetcher posts FetchStart, Refresh, FetchEnd and FetchError here.
     */
    public final EventBus<SectionEvent> itemEventBus = new EventBus<>();
    /**
     * Serialized so onNext calls from several threads reach subscribers one at a time.
     */
    public final Subject<Change, Change> sectionChangedSubject = new SerializedSubject<>(PublishSubject.<Change>create());

    /** Ids of the items tapped here. */
    public final List<String> itemTaps = new ArrayList<>();
    /**
     * Starts as the shared immutable empty list, so it must be replaced, not added to.
     */
    public List<DiscoveryItem> followDiscoveryItems = Collections.emptyList();
    public boolean isFavorite, personalizeOnOpen;
    /** The last fetch failed. */
    public boolean tapToReload;
    /** elapsedRealtime of the last good fetch (0: never). */
    public long lastFetchTime;

    /** The same time as lastFetchTime, under the name the home screen uses. */
    public long getLastRefreshTime() {
        return lastFetchTime;
    }

    public void setLastRefreshTime(long time) {
        lastFetchTime = time;
    }
    public long adId;
    public String adType, referringSectionId;

    private final List<FeedItem> items = new ArrayList<>();
    /**
     * Null once the server has no further page; SectionFetcher.fetchMore then does nothing.
     */
    String pageKey;
    /**
     * Non-null only while a fetch runs; SectionFetcher sets it and clears it when the fetch ends
     * or fails.
     */
    Observable<Section> currentFetch;

    public Section(TocSection tocSection) {
        this.tocSection = meta = info = feed = tocSection;
    }

    /**
     * Builds the TocSection from the given fields, then sets the image and placeholder flag on it.
     */
    public Section(String remoteid, String feedType, String title, String service, String imageUrl, boolean isPlaceholder) {
        this(new TocSection(remoteid, title, service, feedType));
        tocSection.imageUrl = imageUrl;
        tocSection.isPlaceholder = isPlaceholder;
    }

    public String title() { return tocSection.title; }

    /**
     * Unlike title(), never null: a missing title gives "".
     */
    public String getTitle() { return tocSection.title != null ? tocSection.title : ""; }

    /**
     * A section without a service counts as a flipboard section.
     */
    public String getService() { return tocSection.service != null ? tocSection.service : SERVICE_FLIPBOARD; }

    public String getServiceName() { return getService(); }

    public String partnerId() { return tocSection.partnerId; }

    /** The item density chosen for this section, or null. */
    public String itemDensityOverride() {
        // The preference key is per section, e.g. item_density_auth/cover for the cover.
        return FlipboardManager.getPreferences().getString("item_density_" + tocSection.remoteid, null);
    }

    public boolean isCover() { return DEFAULT_SECTION_ID.equals(tocSection.remoteid); }

    public boolean isPlaceholder() { return tocSection.isPlaceholder; }

    public boolean isTopic() { return FEED_TYPE_TOPIC.equals(tocSection.feedType); }

    public boolean isMagazine() { return "magazine".equals(tocSection.feedType); }

    public boolean isBoard() { return "board".equals(tocSection.feedType); }

    /**
     * A board whose owner id equals the signed-in user's id.
     */
    public boolean isUserBoard() { return isBoard() && FlipboardManager.instance.user.userId.equals(tocSection.userid); }

    public boolean isProfile() { return "profile".equals(tocSection.feedType); }

    public boolean isHeaderSection() { return "header".equals(tocSection.feedType); }

    public boolean isFetching() { return currentFetch != null; }

    /** Not among the user's sections as the server last listed them. */
    public boolean needsSync() { return FlipboardManager.instance.user.findSection(tocSection.remoteid) == null; }

    /**
     * A null id never matches, and neither does anything when this section's own remote id is
     * null.
     */
    public boolean matchesId(String remoteid) { return remoteid != null && remoteid.equals(tocSection.remoteid); }

    public boolean isSameSection(Section other) { return other != null && matchesId(other.tocSection.remoteid); }

    @Override
    public boolean equals(Object o) { return o instanceof Section && isSameSection((Section) o); }

    /**
     * String.valueOf turns a null id into "null" instead of throwing; sections that are equal
     * share an id, so they share a hash.
     */
    @Override
    public int hashCode() { return String.valueOf(tocSection.remoteid).hashCode(); }

    public List<FeedItem> getFeedItems() {
        synchronized (items) {
            // A copy, so callers can iterate it while a fetch changes the list.
            return new ArrayList<>(items);
        }
    }

    /**
     * Without append the list is cleared first; a null newItems adds nothing, so a non-append call
     * with null leaves the list empty.
     */
    void setItems(List<FeedItem> newItems, boolean append) {
        synchronized (items) {
            if (!append) items.clear();
            if (newItems != null) items.addAll(newItems);
        }
        // Called after the lock is released; prepareItems takes it again itself.
        prepareItems();
    }

    /** Links group children to their group and drops the items the user hid. */
    public void prepareItems() {
        // Removes through the iterator so the list can shrink mid-loop; only top-level items are
        // checked for hiding, and only kept items get parentGroup set on their children.
        synchronized (items) {
            for (Iterator<FeedItem> it = items.iterator(); it.hasNext(); ) {
                FeedItem item = it.next();
                if (FlipboardManager.instance.user.isHidden(item)) {
                    it.remove();
                } else if (item.items != null) {
                    for (FeedItem child : item.items) child.parentGroup = item;
                }
            }
        }
    }

    /** The running fetch: emits this section when it ends; completes at once when none runs. */
    public Observable<Section> fetchObservable() {
        // Read into a local once, so a fetch ending between the check and the return can't turn
        // the result into null.
        Observable<Section> fetch = currentFetch;
        return fetch != null ? fetch : Observable.<Section>empty();
    }

    void markFetched() {
        // elapsedRealtime counts from boot and ignores wall-clock changes, which keeps
        // SectionFetcher's staleness check sound.
        lastFetchTime = SystemClock.elapsedRealtime();
        tapToReload = false;
    }

    public static class DiscoveryItem {
        public final TocSection section;

        public DiscoveryItem(TocSection section) { this.section = section; }
    }

    /**
     * loadMore says whether the event belongs to a next-page fetch or to a first-page fetch.
     */
    public abstract static class SectionEvent {
        public final boolean loadMore;

        SectionEvent(boolean loadMore) { this.loadMore = loadMore; }

        public static class FetchStart extends SectionEvent {
            public FetchStart(boolean loadMore) { super(loadMore); }
        }

        /** The items were replaced by a fresh first page. */
        public static class Refresh extends SectionEvent {
            public Refresh() { super(false); }
        }

        public static class FetchEnd extends SectionEvent {
            public FetchEnd(boolean loadMore) { super(loadMore); }
        }

        public static class FetchError extends SectionEvent {
            public FetchError(boolean loadMore) { super(loadMore); }
        }
    }

    public abstract static class Change {
        public static class InviteReceived extends Change {
            public final Invite invite;

            public InviteReceived(Invite invite) { this.invite = invite; }
        }
    }

    /** An invitation to contribute to a magazine. */
    public static class Invite {
        public String title, token;
    }
}
