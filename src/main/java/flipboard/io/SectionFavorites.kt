/*
 * Keeps the user's favorite sections in an in-memory set, backed by FavoritesStore, which holds a
 * cached TocSection array and a sequence count. loadFavorites reads the cached array, or fetches
 * it from the server when nothing is cached. It then resolves each entry to a Section, adds it to
 * the set, marks it favorite, and broadcasts Loaded on updates only after a fresh fetch. Add,
 * remove and move send the stored count to the server and then call reloadFavorites, which drops
 * the cache so the next load fetches again.
 */
package flipboard.io

import flipboard.model.TocSection
import flipboard.service.FlipboardManager as AppManager
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.ObserverCallback
import flipboard.toolbox.rx.Subject
import flipboard.toolbox.usage.UsageEvent
import rx.Observable
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Tracks favorites.
 */
object SectionFavorites {
    /**
     * Broadcasts changes to the favorites.
     */
    val updates: Subject<FavoritesUpdate> = Subject()
    /**
     * Never mutated in place: each change assigns a new set, which loadFavorites grows and
     * removeFavorites or clearFavorites shrink.
     */
    private var favoriteSections: Set<Section> = emptySet()

    /**
     * Several Loaded events within one second lead to a single user state refresh, sent one second
     * after the last of them.
     */
    init {
        // Loaded favorites holding topic sections without a root topic trigger a debounced user state request.
        updates.observable.filter { update ->
            update is FavoritesUpdate.Loaded && update.sectionList.any { s -> s.isTopic() && s.meta.rootTopic == null }
        }.debounce(1, TimeUnit.SECONDS, Schedulers.computation())
            .doOnNext { RxUtil.main(AppManager.instance.flapClient.refreshUserState()).subscribe(ObserverAdapter()) }
            .subscribe()
    }

    fun setFavoriteSections(sections: Set<Section>) {
        favoriteSections = sections
    }

    fun getFavoriteSections(): Set<Section> {
        return favoriteSections
    }

    fun reloadFavorites(): Observable<List<Section>> {
        // With the cached list gone, loadFavorites takes its network path, so listeners get a
        // Loaded event.
        FavoritesStore.instance().remove(FavoritesStore.favoritesKey())
        return loadFavorites()
    }

    /**
     * Clears the stored favorites and the local favorite sections.
     */
    fun clearFavorites() {
        // This clears the count as well, so getStoredCount returns 0 afterwards.
        FavoritesStore.instance().clear()
        favoriteSections = emptySet()
    }

    fun getStoredCount(): Int {
        // A missing count reads as 0; every favorites request sends this value.
        return FavoritesStore.instance().get(FavoritesStore.countKey(), Int::class.java) ?: 0
    }

    fun setStoredCount(count: Int) {
        FavoritesStore.instance().put(FavoritesStore.countKey(), count)
    }

    fun loadFavorites(): Observable<List<Section>> {
        // This is local to each call and is written in flatMap before doOnNext reads it, so
        // concurrent loads do not share it.
        var nothingStored = false
        // Anonymous users get an empty list, and neither the store nor the set is touched.
        return if (!AppManager.instance.user.isAnonymous()) {
            // fromCallable defers the store read, so nothing runs until the caller subscribes.
            RxUtil.main(Observable.fromCallable { FavoritesStore.instance().get(FavoritesStore.favoritesKey(), Array<TocSection>::class.java) })
                .flatMap { storedSections ->
                    // Nothing stored yet means the loaded favorites are new to listeners.
                    nothingStored = storedSections == null
                    // Nothing stored: the server's list is fetched, and stored when the answer
                    // succeeds.
                    storedSections?.let { Observable.just(it.toList()) } ?: RxUtil.main(AppManager.instance.flapClient.network.getFavorites(getStoredCount())).map { f -> f.favorites.orEmpty().also { if (f.success) FavoritesStore.instance().put(FavoritesStore.favoritesKey(), it.toTypedArray()) } }
                }
                .map { tocSections ->
                    tocSections.map { tocSection ->
                        var loadedSection = AppManager.instance.user.findSection(tocSection.remoteid)
                        // Lookup order is the user's own section first, then an already known
                        // favorite with the same remoteid, then a new Section. Reusing instances
                        // keeps one object per section across reloads.
                        if (loadedSection == null) {
                            loadedSection = getFavoriteSections().firstOrNull { it.tocSection.remoteid == tocSection.remoteid }
                        }

                        if (loadedSection == null) {
                            loadedSection = Section(tocSection)
                        }

                        // Adding an instance already in the set leaves the set unchanged. Sections
                        // that have dropped off the server list are not removed here.
                        setFavoriteSections(getFavoriteSections() + loadedSection)
                        loadedSection
                    }
                }
                .doOnNext { sections ->
                    sections.forEach { it.isFavorite = true }
                    // A list served from the cache emits nothing. A failed fetch still emits its
                    // (possibly empty) list, but that list is not cached.
                    if (nothingStored) {
                        updates.onNext(FavoritesUpdate.Loaded(sections))
                    }
                }
        } else Observable.just(emptyList())
    }

    /**
     * Matching uses isSameSection rather than set membership, so an equivalent Section object that
     * is not in the set still counts.
     */
    operator fun contains(section: Section): Boolean {
        return favoriteSections.any { it.isSameSection(section) }
    }

    /**
     * Returns the first match in the set's iteration order, or null if none matches.
     */
    fun findSection(sectionId: String): Section? {
        favoriteSections.forEach {
            if (it.matchesId(sectionId)) {
                return it
            }
        }
        return null
    }

    fun getSessionProperties(): Map<String, Any> {
        return FavoritesStore.instance().getAll()
    }

    /**
     * This advances only the stored count. The favorites in the answer are neither cached nor
     * loaded.
     */
    fun syncFavorites() {
        RxUtil.main(AppManager.instance.flapClient.network.getFavorites(getStoredCount())).doOnNext { f ->
            if (f.success) {
                setStoredCount(f.lastUpdatedSequenceId)
            }
        }.subscribe(ObserverCallback())
    }

    fun addFavorite2(sectionToAdd: Section, from: String): Observable<List<Section>> {
        // The event is logged before the request, so it is recorded even if the request fails.
        logFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return RxUtil.main(
            AppManager.instance.flapClient.network
                .addFavorite(getStoredCount(), sectionToAdd.tocSection.remoteid, sectionToAdd.title, sectionToAdd.tocSection.imageUrl))
            .doOnNext { f ->
                if (f.success) {
                    // The count advances only on success, but the reload below runs for any
                    // answer. A network error skips the reload.
                    setStoredCount(f.lastUpdatedSequenceId)
                }
            }.flatMap { reloadFavorites() }
    }

    private fun logFavoriteEvent(section: Section, action: UsageEvent.EventAction, navFrom: String) {
        val event = UsageEvent.create(action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
        // The ad id is sent only when positive, while the ad type and referring section are always
        // set.
        if (section.adId > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, section.adId)
        }
        event.set(UsageEvent.CommonEventData.ad_type, section.adType)
            .set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
            .submit()
    }

    /**
     * Each section is logged before the request is sent.
     */
    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
        for (s in sectionsToRemove) {
            logFavoriteEvent(s, UsageEvent.EventAction.unfavorite, from)
        }
        return RxUtil.main(AppManager.instance
            .flapClient
            .network
            .removeFavorites(getStoredCount(), sectionsToRemove.map { it.tocSection.remoteid }))
            .doOnNext { f ->
                if (f.success) {
                    // Removal relies on Section equality. The reload that follows re-adds any
                    // section still on the server list.
                    setFavoriteSections(getFavoriteSections() - sectionsToRemove)
                }
            }.flatMap { reloadFavorites() }
    }

    /**
     * Moves a favorite, then reloads the favorites.

     * @param fromIndex from index
     * *
     * @param toIndex   to index
     * *
     * @return reloaded favorites list
     */
    fun moveFavorite2(fromIndex: Int, toIndex: Int): Observable<List<Section>> {
        // The answer is not inspected; favorites are reloaded for any answer.
        return RxUtil.main(AppManager.instance
            .flapClient
            .network
            .moveFavorite(getStoredCount(), fromIndex, toIndex))
            .flatMap { reloadFavorites() }
    }
}
