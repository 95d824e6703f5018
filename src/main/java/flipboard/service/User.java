/*
 * Keeps the signed-in account's state in memory: followed sections, magazines, hidden item ids and
 * muted source domains. All of it is guarded by the object's lock, and the getters return copies.
 * setUserInfo stores the uid and resets everything through setUid; sync then asks the server for
 * the user's state on an io thread, and applyState rebuilds the lists on the main thread. Each
 * method that changes the section list posts SECTIONS_CHANGED on eventBus, while hides and mutes
 * go out on itemActionBus. moveSection and removeSection also send their change to the server.
 */
package flipboard.service;

import android.os.SystemClock;
import flipboard.io.SectionFavorites;
import flipboard.model.FeedItem;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.toolbox.rx.ObserverAdapter;
import java.util.*;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/** The signed-in user (the one account object): sections with the cover at index 0, magazines, hidden items. */
public class User extends Account {
    /**
     * isAnonymous compares the uid with this value, so isLoggedIn and isDummy depend on it as
     * well.
     */
    public static final String ANONYMOUS_UID = "0";
    /**
     * Fifteen minutes in milliseconds. isSyncDue compares it with the wall-clock time since the
     * last applied state.
     */
    public static final long SYNC_INTERVAL_MS = 15 * 60 * 1000L;

    public enum Message { SECTIONS_CHANGED }

    public static class Event {
        public final Message message;
        public final User user;

        Event(Message message, User user) {
            this.message = message;
            this.user = user;
        }
    }

    public static class UserEventBus extends EventBus<Event> {
        /**
         * Subscribers get only the events whose message equals the given one.
         */
        public Observable<Event> events(final Message message) {
            return events().filter(new Func1<Event, Boolean>() {
                @Override
                public Boolean call(Event event) {
                    return event.message == message;
                }
            });
        }
    }

    public enum ItemAction { DISINTEREST, OFF_TOPIC, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    public static class ItemActionEvent {
        public final ItemAction action;
        public final FeedItem item;

        ItemActionEvent(ItemAction action, FeedItem item) {
            this.action = action;
            this.item = item;
        }
    }

    /**
     * Carries the SECTIONS_CHANGED events sent by postSectionsChanged.
     */
    public final UserEventBus eventBus = new UserEventBus();
    /**
     * Carries each hide, mute and unmute sent by onItemAction and unmuteSource.
     */
    public final EventBus<ItemActionEvent> itemActionBus = new EventBus<>();
    /** Account changes, such as a hidden group. */
    public final EventBus<Object> changes = new EventBus<>();

    /**
     * The constructor, setUid and applyState each put coverStories first, and both removal methods
     * skip it.
     */
    private final List<Section> sections = new ArrayList<>();
    private final List<TocSection> magazines = new ArrayList<>();
    /**
     * Item ids that isHidden checks alongside the muted source domains.
     */
    private final Set<String> hiddenItemIds = new HashSet<>();
    private final Set<String> mutedSources = new HashSet<>();
    /**
     * One object for this User's whole lifetime. setUid empties its items rather than replacing
     * it, so the same object stays in the list across uid changes.
     */
    private final Section coverStories;
    private UserInfo userInfo;
    /**
     * Set by applyState and cleared by setUid; isReady requires it.
     */
    private boolean setUp;
    /**
     * Volatile because sync sets it on the caller's thread, the main thread clears it, and
     * isSyncing and isSyncDue read it without the lock.
     */
    volatile boolean syncing;
    /**
     * Wall-clock milliseconds of the last applyState. setUid sets it to 0, which makes isSyncDue
     * true at once.
     */
    private long lastSyncTime;

    public User(String uid) {
        userId = uid;
        coverStories = new Section(Section.DEFAULT_SECTION_ID, Section.FEED_TYPE_COVER, "Cover Stories", Section.SERVICE_FLIPBOARD, null, false);
        sections.add(coverStories);
    }

    /** Signs in as the user of this login answer and reads their state from the server. */
    public synchronized void setUserInfo(UserInfo info) {
        // The uid is written to preferences before the state is reset, and apply() saves it
        // asynchronously.
        FlipboardManager.instance.sharedPreferences.edit().putString(FlipboardManager.PREF_KEY_UID, info.userid).apply();
        setUid(info.userid);
        userInfo = info;
        // This callback runs whether the sync succeeded or failed, so section observers are reset
        // and favorites are reloaded either way.
        sync(new Runnable() {
            @Override
            public void run() {
                FlipboardManager.instance.notifySectionsObservers(FlipboardManager.SectionsEvent.RESET_SECTIONS);
                SectionFavorites.INSTANCE.loadFavorites().subscribe(new ObserverAdapter<List<Section>>());
                SectionFavorites.INSTANCE.syncFavorites();
            }
        });
    }

    /** Becomes another user: favorites and cover items go; only the cover section stays until their state is read. */
    synchronized void setUid(String uid) {
        SectionFavorites.INSTANCE.clearFavorites();
        coverStories.setItems(null, false);
        // Zero makes shouldRefresh return true for any interval.
        coverStories.lastFetchTime = 0;
        userId = uid;
        userInfo = null;
        setUp = false;
        lastSyncTime = 0;
        setPaywalls(null);
        sections.clear();
        sections.add(coverStories);
        magazines.clear();
        postSectionsChanged();
    }

    public String getName() { return userInfo != null ? userInfo.name : null; }

    public String getUsername() { return userInfo != null ? userInfo.username : null; }

    public String getUid() { return userId; }

    public UserInfo getUserInfo() { return userInfo; }

    public boolean isSyncing() { return syncing; }

    @Override
    public boolean isAnonymous() { return ANONYMOUS_UID.equals(userId); }

    public boolean isLoggedIn() { return !isAnonymous(); }

    /** Signed in through an outside service only, without an account of their own. */
    public boolean requiresAccount() { return isLoggedIn() && (userInfo == null || userInfo.username == null); }

    /** The user's state was read from the server. */
    public boolean isSetUp() { return setUp; }

    /** Nobody signed in and only the cover section. */
    public synchronized boolean isDummy() { return isAnonymous() && sections.size() <= 1; }

    /**
     * False until a sync has been applied. Also false for an anonymous user whose list holds only
     * the cover.
     */
    public boolean isReady() { return isSetUp() && !isDummy(); }

    /**
     * The copy is taken under the lock, so callers can iterate it while sync replaces the list.
     */
    public synchronized List<Section> getSections() { return new ArrayList<>(sections); }

    public Section getCoverStories() { return coverStories; }

    public synchronized List<TocSection> getMagazines() { return new ArrayList<>(magazines); }

    /**
     * Returns the first section whose matchesId accepts the id, checking the cover first, or null
     * if none does.
     */
    public synchronized Section getSectionById(String remoteid) {
        for (Section section : sections) {
            if (section.matchesId(remoteid)) return section;
        }
        return null;
    }

    public Section findSection(String remoteid) { return getSectionById(remoteid); }

    public Section findBoard(String remoteid) {
        Section section = getSectionById(remoteid);
        // Null both when no section matches and when the match is not a board.
        return section != null && section.isBoard() ? section : null;
    }

    /** Moves a section (indices count the cover), posts one SECTIONS_CHANGED and sends the new order to the server. */
    public void moveSection(int from, int to) {
        List<String> order = new ArrayList<>();
        synchronized (this) {
            // The target index counts positions in the list after the removal. For example, with
            // [cover, A, B, C], moving 1 to 3 gives [cover, B, C, A].
            sections.add(to, sections.remove(from));
            // The ids are collected under the lock, so the server receives exactly the order this
            // move produced.
            for (Section section : sections) order.add(section.tocSection.remoteid);
        }
        postSectionsChanged();
        FlipboardManager.instance.flapClient.getNetwork().moveSection(order).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<>());
    }

    /** Unfollows a section here and on the server; posts one SECTIONS_CHANGED. */
    public void removeSection(Section section) {
        synchronized (this) {
            // Neither the cover nor a section missing from the list is removed. Both cases return
            // with no event and no server call.
            if (section == coverStories || !sections.remove(section)) return;
        }
        postSectionsChanged();
        FlipboardManager.instance.flapClient.getNetwork().removeSection(section.tocSection.remoteid).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<>());
    }

    public void addSection(Section section) {
        synchronized (this) {
            // A section already present by equals is ignored, and no event is posted.
            if (sections.contains(section)) return;
            sections.add(section);
        }
        postSectionsChanged();
    }

    /**
     * Drops the service's sections only locally, with no server call. It posts the event even when
     * no section matched.
     */
    synchronized void removeSectionsOfService(String service) {
        for (Iterator<Section> it = sections.iterator(); it.hasNext(); ) {
            Section section = it.next();
            if (section != coverStories && service.equals(section.getService())) it.remove();
        }
        postSectionsChanged();
    }

    void postSectionsChanged() { eventBus.post(new Event(Message.SECTIONS_CHANGED, this)); }

    /** The cover section was last fetched longer ago than intervalMs. */
    public boolean shouldRefresh(long intervalMs) {
        // Zero means the cover was never fetched; otherwise the elapsedRealtime difference is
        // compared. For example, a fetch 90 s ago with intervalMs 60000 gives true.
        return coverStories.lastFetchTime == 0 || SystemClock.elapsedRealtime() - coverStories.lastFetchTime > intervalMs;
    }

    /**
     * nowMillis is compared with lastSyncTime, which comes from System.currentTimeMillis. For
     * example, with no sync running, a last sync 16 minutes ago is due and one 14 minutes ago is
     * not.
     */
    public boolean isSyncDue(long nowMillis) { return !syncing && nowMillis - lastSyncTime > SYNC_INTERVAL_MS; }

    /** Reads the user's state from the server; onDone (may be null) then runs on the main thread. */
    public void sync(final Runnable onDone) {
        // Set before the request starts, so isSyncDue returns false while it runs.
        syncing = true;
        // The request runs on an io thread; its result, applyState and onDone all run on the main
        // thread.
        FlipboardManager.instance.flapClient.refreshUserState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FlapNetwork.UserState>() {
                    @Override
                    public void onNext(FlapNetwork.UserState state) {
                        applyState(state);
                        done();
                    }

                    @Override
                    public void onError(Throwable e) { done(); }

                    @Override
                    public void onCompleted() {
                    }

                    /** In the same main-thread step as the new state. */
                    private void done() {
                        syncing = false;
                        if (onDone != null) onDone.run();
                    }
                });
    }

    /** Takes the server's state; Section objects the user already had are kept. */
    public void applyState(FlapNetwork.UserState state) {
        synchronized (this) {
            lastSyncTime = System.currentTimeMillis();
            // If the answer has no userInfo, both userInfo and the paywalls are cleared.
            userInfo = state.userInfo != null ? state.userInfo.get() : null;
            setPaywalls(userInfo != null ? userInfo.paywalls : null);
            FlipboardManager.instance.syncToken = state.syncToken;
            List<Section> old = new ArrayList<>(sections);
            // The list is rebuilt in the server's order after the cover. For example, old [cover,
            // A, B] with server [B, C] gives [cover, B, C], where B is the old object and C is a
            // new one.
            sections.clear();
            sections.add(coverStories);
            for (TocSection toc : state.sections) {
                Section section = new Section(toc);
                int known = old.indexOf(section);
                // Server entries that are the cover are skipped, since coverStories is already
                // first.
                if (!section.isCover()) sections.add(known >= 0 ? old.get(known) : section);
            }
            magazines.clear();
            magazines.addAll(state.magazines);
            setUp = true;
        }
        // Posted after the lock is released.
        postSectionsChanged();
    }

    /** Records what the user did to an item and posts it. */
    public synchronized void onItemAction(ItemAction action, FeedItem item) {
        // MUTED_ITEM records the item's source domain; every other action records the item's id.
        // Group items also post GroupChanged on changes.
        if (action == ItemAction.MUTED_ITEM) {
            mutedSources.add(item.sourceDomain);
        } else {
            hiddenItemIds.add(item.id);
            if (item.isGroup()) changes.post(new AccountManager.GroupChanged(item));
        }
        // Posted while the lock is still held.
        itemActionBus.post(new ItemActionEvent(action, item));
    }

    public synchronized void unmuteSource(FeedItem item) {
        // Only the domain is removed, so item ids that were hidden directly stay hidden.
        mutedSources.remove(item.sourceDomain);
        itemActionBus.post(new ItemActionEvent(ItemAction.UNMUTED_SOURCE, item));
    }

    /** The user hid this item or muted its source. */
    public synchronized boolean isHidden(FeedItem item) {
        return hiddenItemIds.contains(item.id) || mutedSources.contains(item.sourceDomain);
    }
}
