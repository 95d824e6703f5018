package flipboard.service;

import android.os.SystemClock;

import flipboard.model.FeedItem;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The signed-in user (the one account object): their sections with the cover section at index 0,
 * magazines, hidden items and muted sources, and the buses that report changes.
 */
public class User extends Account {
    public static final String ANONYMOUS_UID = "0";
    /** How long a synced state stays fresh. */
    public static final long SYNC_INTERVAL_MS = 15 * 60 * 1000L;

    public enum Message {
        SECTIONS_CHANGED
    }

    /** What happened to the user, on {@link #eventBus}. */
    public static class Event {
        public final Message message;
        public final User user;

        public Event(Message message, User user) {
            this.message = message;
            this.user = user;
        }
    }

    /** The user's bus: events filtered by their message. */
    public static class UserEventBus extends EventBus<Event> {
        public Observable<Event> events(final Message message) {
            return events().filter(new Func1<Event, Boolean>() {
                @Override
                public Boolean call(Event event) {
                    return event.message == message;
                }
            });
        }
    }

    public enum ItemAction {
        DISINTEREST, OFF_TOPIC, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE
    }

    /** An action the user took on an item, on {@link #itemActionBus}. */
    public static class ItemActionEvent {
        public final ItemAction action;
        public final FeedItem item;

        public ItemActionEvent(ItemAction action, FeedItem item) {
            this.action = action;
            this.item = item;
        }
    }

    public final UserEventBus eventBus = new UserEventBus();
    public final EventBus<ItemActionEvent> itemActionBus = new EventBus<>();
    /** Changes of the account, such as a hidden group ({@link AccountManager.GroupChanged}). */
    public final EventBus<Object> changes = new EventBus<>();

    private final List<Section> sections = new ArrayList<>();
    private final List<TocSection> magazines = new ArrayList<>();
    private final Set<String> hiddenItemIds = new HashSet<>();
    private final Set<String> mutedSources = new HashSet<>();
    private final Section coverStories;
    private UserInfo userInfo;
    private boolean setUp;
    private volatile boolean syncing;
    private long lastSyncTime;

    public User(String uid) {
        userId = uid != null ? uid : ANONYMOUS_UID;
        coverStories = new Section(Section.DEFAULT_SECTION_ID, Section.FEED_TYPE_COVER, "Cover Stories", Section.SERVICE_FLIPBOARD, null, false);
        sections.add(coverStories);
    }

    /** Becomes another user: only the cover section stays until the new user's state is read. */
    void setUid(String uid) {
        userId = uid != null ? uid : ANONYMOUS_UID;
        userInfo = null;
        setUp = false;
        lastSyncTime = 0;
        setPaywalls(null);
        synchronized (sections) {
            sections.clear();
            sections.add(coverStories);
        }
        synchronized (magazines) {
            magazines.clear();
        }
        postSectionsChanged();
    }

    /** Signs in as the user of this login answer: their sections are read again from the server. */
    public void setUserInfo(UserInfo info) {
        FlipboardManager manager = FlipboardManager.instance;
        manager.sharedPreferences.edit().putString(FlipboardManager.PREF_KEY_UID, info.userid).apply();
        setUid(info.userid);
        userInfo = info;
        manager.notifySectionsObservers(FlipboardManager.SectionsEvent.RESET_SECTIONS, null);
        sync(null);
    }

    public String getName() {
        return userInfo != null ? userInfo.name : null;
    }

    public String getUsername() {
        return userInfo != null ? userInfo.username : null;
    }

    public String getUid() {
        return userId;
    }

    @Override
    public boolean isAnonymous() {
        return ANONYMOUS_UID.equals(userId);
    }

    public boolean isLoggedIn() {
        return !isAnonymous();
    }

    /** A signed-in user that has no account of their own yet, only an outside service's login. */
    public boolean requiresAccount() {
        return isLoggedIn() && (userInfo == null || userInfo.username == null);
    }

    /** Whether the user's state was read from the server at least once. */
    public boolean isSetUp() {
        return setUp;
    }

    /** Nobody signed in and nothing chosen: the user only has the cover section. */
    public boolean isDummy() {
        synchronized (sections) {
            return isAnonymous() && sections.size() <= 1;
        }
    }

    public boolean isReady() {
        return isSetUp() && !isDummy();
    }

    public boolean isSyncing() {
        return syncing;
    }

    /** The user's sections, the cover section first. */
    public List<Section> getSections() {
        synchronized (sections) {
            return new ArrayList<>(sections);
        }
    }

    public Section getCoverStories() {
        return coverStories;
    }

    public List<TocSection> getMagazines() {
        synchronized (magazines) {
            return new ArrayList<>(magazines);
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /** The user's section with this id, or null. */
    public Section getSectionById(String remoteid) {
        synchronized (sections) {
            for (Section section : sections) {
                if (section.matchesId(remoteid)) {
                    return section;
                }
            }
        }
        return null;
    }

    public Section findSection(String remoteid) {
        return getSectionById(remoteid);
    }

    /** The user's board with this id, or null. */
    public Section findBoard(String remoteid) {
        Section section = getSectionById(remoteid);
        return section != null && section.isBoard() ? section : null;
    }

    /** Moves a section within the user's list (indices include the cover) and posts one SECTIONS_CHANGED. */
    public void moveSection(int from, int to) {
        synchronized (sections) {
            sections.add(to, sections.remove(from));
        }
        postSectionsChanged();
    }

    /** Adds a section at the end of the user's list; false when the user already has it. */
    public boolean addSection(Section section) {
        synchronized (sections) {
            if (sections.contains(section)) {
                return false;
            }
            sections.add(section);
        }
        postSectionsChanged();
        return true;
    }

    /** Drops the sections of an outside service. */
    void removeSectionsOfService(String service) {
        boolean removed = false;
        synchronized (sections) {
            for (int i = sections.size() - 1; i > 0; i--) {
                if (service.equals(sections.get(i).getService())) {
                    sections.remove(i);
                    removed = true;
                }
            }
        }
        if (removed) {
            postSectionsChanged();
        }
    }

    void postSectionsChanged() {
        eventBus.post(new Event(Message.SECTIONS_CHANGED, this));
    }

    /** Whether the user's items were last fetched longer ago than intervalMs. */
    public boolean shouldRefresh(long intervalMs) {
        long fetched = coverStories.lastFetchTime;
        return fetched == 0 || SystemClock.elapsedRealtime() - fetched > intervalMs;
    }

    public boolean isSyncDue(long nowMillis) {
        return !syncing && nowMillis - lastSyncTime > SYNC_INTERVAL_MS;
    }

    /** Reads the user's state from the server; onDone (may be null) runs on the main thread after it. */
    public void sync(final Runnable onDone) {
        syncing = true;
        FlipboardManager.instance.flapClient.refreshUserState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<FlapNetwork.UserState>() {
                    @Override
                    public void onNext(FlapNetwork.UserState state) {
                        applyState(state);
                    }

                    @Override
                    public void onError(Throwable e) {
                        syncing = false;
                        if (onDone != null) {
                            onDone.run();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        syncing = false;
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
    }

    /** Takes the server's state: the sections (cover first), magazines, user info. */
    public void applyState(FlapNetwork.UserState state) {
        lastSyncTime = System.currentTimeMillis();
        userInfo = state.userInfo != null ? state.userInfo.get() : null;
        setPaywalls(userInfo != null ? userInfo.paywalls : null);
        FlipboardManager.instance.syncToken = state.syncToken;
        synchronized (sections) {
            List<Section> old = new ArrayList<>(sections);
            sections.clear();
            sections.add(coverStories);
            if (state.sections != null) {
                for (TocSection toc : state.sections) {
                    if (coverStories.matchesId(toc.remoteid)) {
                        continue;
                    }
                    // Keeps the Section object (and its items) of a section the user already had.
                    Section section = new Section(toc);
                    int known = old.indexOf(section);
                    sections.add(known >= 0 ? old.get(known) : section);
                }
            }
        }
        synchronized (magazines) {
            magazines.clear();
            if (state.magazines != null) {
                magazines.addAll(state.magazines);
            }
        }
        setUp = true;
        postSectionsChanged();
    }

    /** Records what the user did to an item and posts it on {@link #itemActionBus}. */
    public void onItemAction(ItemAction action, FeedItem item) {
        if (action == ItemAction.MUTED_ITEM) {
            synchronized (mutedSources) {
                mutedSources.add(item.sourceDomain);
            }
        } else if (action != ItemAction.UNMUTED_SOURCE) {
            synchronized (hiddenItemIds) {
                hiddenItemIds.add(item.id);
            }
            if (item.isGroup()) {
                changes.post(new AccountManager.GroupChanged(item));
            }
        }
        itemActionBus.post(new ItemActionEvent(action, item));
    }

    /** Shows the items of the item's source again. */
    public void unmuteSource(FeedItem item) {
        synchronized (mutedSources) {
            mutedSources.remove(item.sourceDomain);
        }
        itemActionBus.post(new ItemActionEvent(ItemAction.UNMUTED_SOURCE, item));
    }

    /** Whether the user hid this item or muted its source. */
    public boolean isHidden(FeedItem item) {
        synchronized (hiddenItemIds) {
            if (item.id != null && hiddenItemIds.contains(item.id)) {
                return true;
            }
        }
        synchronized (mutedSources) {
            return item.sourceDomain != null && mutedSources.contains(item.sourceDomain);
        }
    }
}
