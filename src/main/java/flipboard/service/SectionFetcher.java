/*
 * Builds one cached Observable per fetch and stores it in Section.currentFetch, which both blocks
 * a second fetch and lets fetchObservable callers join the running one. The request runs on the io
 * scheduler; an unsuccessful answer becomes an IOException so retry can try again. The result is
 * applied on the main thread: metadata the server sent overwrites local fields, the next page key
 * is stored, and items are replaced or appended. The error path and the completion path both clear
 * currentFetch before posting their event.
 */
package flipboard.service;

import android.os.SystemClock;
import flipboard.model.TocSection;
import flipboard.toolbox.rx.ObserverAdapter;
import java.io.IOException;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/** Fetches a section's items; posts FetchStart, then Refresh (first page) and FetchEnd, or FetchError, on the main thread. */
public class SectionFetcher {
    public static final int PAGE_SIZE = 30;
    /**
     * Ten minutes, i.e. 600000 ms.
     */
    public static final long STALE_AFTER_MS = 10 * 60 * 1000L;

    /** The first page again; with onlyIfStale, only when not fetched recently. */
    public static void fetch(Section section, boolean onlyIfStale) {
        // Starts at the top of the feed with no retries.
        fetch(section, onlyIfStale, 0, null, false, PAGE_SIZE);
    }

    public static void fetchMore(Section section) {
        // Continues from the stored page key; a null key makes this a no-op.
        fetch(section, false, 0, section.pageKey, true, PAGE_SIZE);
    }

    /** A page from pageKey (null: the top), tried again up to retries times; loadMore appends it. One fetch per section at a time. */
    public static synchronized void fetch(final Section section, boolean onlyIfStale, int retries, String pageKey,
                                          final boolean loadMore, int limit) {
        // Skips when a fetch is running, when there is no next page, or when a stale-only fetch is
        // too recent, e.g. fetched 4 minutes ago gives 240000 < 600000, so it is skipped;
        // lastFetchTime 0 always fetches. The class-wide lock keeps this check and the assignment
        // below from interleaving.
        if (section.currentFetch != null || (loadMore && pageKey == null)
                || (onlyIfStale && section.lastFetchTime != 0 && SystemClock.elapsedRealtime() - section.lastFetchTime < STALE_AFTER_MS)) {
            return;
        }
        section.currentFetch = FlipboardManager.instance.flapClient.getNetwork()
                .getFeed(section.tocSection.remoteid, pageKey, limit)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<FlapNetwork.FeedResult, Observable<FlapNetwork.FeedResult>>() {
                    @Override
                    public Observable<FlapNetwork.FeedResult> call(FlapNetwork.FeedResult result) {
                        // Turning success == false into an error lets retry treat it like a
                        // network failure.
                        return result.success ? Observable.just(result) : Observable.<FlapNetwork.FeedResult>error(new IOException(result.errormessage));
                    }
                })
                .retry(retries)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<FlapNetwork.FeedResult, Section>() {
                    @Override
                    public Section call(FlapNetwork.FeedResult result) {
                        // Only fields the server sent overwrite the local ones; a null in the
                        // answer keeps what the section had.
                        TocSection got = result.section, meta = section.tocSection;
                        if (got != null) {
                            if (got.title != null) meta.title = got.title;
                            if (got.imageUrl != null) meta.imageUrl = got.imageUrl;
                            if (got.service != null) meta.service = got.service;
                            if (got.feedType != null) meta.feedType = got.feedType;
                            if (got.rootTopic != null) meta.rootTopic = got.rootTopic;
                            if (got.partnerId != null) meta.partnerId = got.partnerId;
                            if (got.userid != null) meta.userid = got.userid;
                            if (got.authorUsername != null) meta.authorUsername = got.authorUsername;
                            if (got.profileSectionLink != null) meta.profileSectionLink = got.profileSectionLink;
                        }
                        // Stored even when null, which ends paging for fetchMore.
                        section.pageKey = result.pageKey;
                        section.setItems(result.items, loadMore);
                        // Only a first page counts as a refresh; appended pages leave
                        // lastFetchTime and tapToReload as they were.
                        if (!loadMore) {
                            section.markFetched();
                            section.itemEventBus.post(new Section.SectionEvent.Refresh());
                        }
                        return section;
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // Clearing currentFetch lets a later fetch start; tapToReload marks the
                        // failure for the UI.
                        section.currentFetch = null;
                        section.tapToReload = true;
                        section.itemEventBus.post(new Section.SectionEvent.FetchError(loadMore));
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Runs after map has applied the result, so listeners of FetchEnd see the
                        // new items.
                        section.currentFetch = null;
                        section.itemEventBus.post(new Section.SectionEvent.FetchEnd(loadMore));
                    }
                })
                .cache();
        // Posted after currentFetch is set, so a listener reacting to FetchStart already sees
        // isFetching() true.
        section.itemEventBus.post(new Section.SectionEvent.FetchStart(loadMore));
        // Subscribing here starts the request, since cache() only connects on its first
        // subscriber.
        section.currentFetch.subscribe(new ObserverAdapter<Section>());
    }
}
