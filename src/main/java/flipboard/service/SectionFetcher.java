package flipboard.service;

import android.os.SystemClock;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Fetches a section's items from the server. Each fetch posts FetchStart, then (for a first page)
 * Refresh and FetchEnd, or FetchError, on the section's itemEventBus, on the main thread.
 */
public class SectionFetcher {
    /** Items asked for per page. */
    public static final int PAGE_SIZE = 30;
    /** A section fetched less than this long ago is not fetched again by a fetch that only wants stale sections. */
    public static final long STALE_AFTER_MS = 10 * 60 * 1000L;

    /** Fetches the first page again; with onlyIfStale, only when the section was not fetched recently. */
    public static void fetch(Section section, boolean onlyIfStale) {
        fetch(section, onlyIfStale, 0, null, false, PAGE_SIZE);
    }

    /** Fetches the page after the items already loaded. */
    public static void fetchMore(Section section) {
        fetch(section, false, 0, section.pageKey, true, PAGE_SIZE);
    }

    /**
     * Fetches a page of the section's items, trying again up to retries times on failure. pageKey null
     * starts from the top; loadMore appends the page instead of replacing the items. A fetch already
     * running for the section is left to finish and no other starts.
     */
    public static synchronized void fetch(final Section section, boolean onlyIfStale, int retries, String pageKey,
                                          final boolean loadMore, int limit) {
        if (section.currentFetch != null) {
            return;
        }
        if (onlyIfStale && section.lastFetchTime != 0 && SystemClock.elapsedRealtime() - section.lastFetchTime < STALE_AFTER_MS) {
            return;
        }
        if (loadMore && pageKey == null) {
            // Nothing more to load.
            return;
        }
        Observable<Section> fetch = FlipboardManager.instance.flapClient.getNetwork()
                .getFeed(section.tocSection.remoteid, pageKey, limit)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<FlapNetwork.FeedResult, Observable<FlapNetwork.FeedResult>>() {
                    @Override
                    public Observable<FlapNetwork.FeedResult> call(FlapNetwork.FeedResult result) {
                        return result.success ? Observable.just(result)
                                : Observable.<FlapNetwork.FeedResult>error(new java.io.IOException(result.errormessage));
                    }
                })
                .retry(retries)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<FlapNetwork.FeedResult, Section>() {
                    @Override
                    public Section call(FlapNetwork.FeedResult result) {
                        apply(section, result, loadMore);
                        return section;
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        section.currentFetch = null;
                        section.tapToReload = true;
                        section.itemEventBus.post(new Section.SectionEvent.FetchError(loadMore, error));
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        section.currentFetch = null;
                        section.itemEventBus.post(new Section.SectionEvent.FetchEnd(loadMore));
                    }
                })
                .cache();
        section.currentFetch = fetch;
        section.itemEventBus.post(new Section.SectionEvent.FetchStart(loadMore));
        fetch.subscribe(new Subscriber<Section>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Section s) {
            }
        });
    }

    static void apply(Section section, FlapNetwork.FeedResult result, boolean loadMore) {
        if (result.section != null) {
            if (result.section.title != null) {
                section.tocSection.title = result.section.title;
            }
            if (result.section.imageUrl != null) {
                section.tocSection.imageUrl = result.section.imageUrl;
            }
        }
        section.pageKey = result.pageKey;
        section.setItems(result.items, loadMore);
        if (!loadMore) {
            section.markFetched();
            section.itemEventBus.post(new Section.SectionEvent.Refresh());
        }
    }
}
