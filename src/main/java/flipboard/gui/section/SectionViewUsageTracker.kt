package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.ImpressionTracker
import flipboard.service.Section
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Counts what happens during one visit of a section: flips, taps, items seen, time spent, pages
 * landed on. Paused time of the activity is left out of the layout time.
 */
class SectionViewUsageTracker {
    var flipCount = 0
    var tapCount = 0
    val items: MutableCollection<FeedItem> = LinkedHashSet()
    var enterTime = SystemClock.elapsedRealtime()
    var pauseTime = 0L
    var paused = false
    /** Time spent in views of this section's items outside the flip view, in ms. */
    var viewTime = 0L
    private var pausedTotal = 0L
    private val landedPages = LinkedHashSet<Int>()
    private val trackedAds = HashSet<String>()
    private var stopped = false

    fun resume() {
        if (paused) {
            pausedTotal += SystemClock.elapsedRealtime() - pauseTime
            paused = false
        }
    }

    /** Time since the enter, without the paused time, in ms. */
    fun layoutTime(): Long {
        val now = SystemClock.elapsedRealtime()
        val pausedNow = if (paused) now - pauseTime else 0L
        return now - enterTime - pausedTotal - pausedNow
    }

    /** A flip settled on page index: the page's ad impression is tracked once. */
    fun onPageLanded(index: Int, ad: Ad?, itemCount: Int, extras: Bundle?) {
        if (stopped) {
            return
        }
        landedPages.add(index)
        if (ad != null && trackedAds.add(ad.ad_id ?: index.toString())) {
            ImpressionTracker.adTracker.track(ad)
        }
    }

    /** What has been seen so far, handed on to an opened item. */
    fun snapshot(): Bundle = Bundle().apply {
        putInt("pages_seen", landedPages.size)
        putInt("flip_count", flipCount)
        putInt("last_page", landedPages.lastOrNull() ?: 0)
    }

    fun stop() {
        stopped = true
    }

    /** Says which section some viewing time belongs to. */
    class SectionFilter(private val sectionId: String?) {
        fun matches(section: Section): Boolean = sectionId != null && sectionId == section.feed.remoteid
    }

    class ViewUsage(val filter: SectionFilter, val time: Long)

    class ViewUsageBus {
        private val subject = PublishSubject.create<ViewUsage>().toSerialized()

        fun observe(): Observable<ViewUsage> = subject.asObservable()

        fun post(usage: ViewUsage) = subject.onNext(usage)
    }

    companion object {
        /** Viewing time of items of a section, posted by the screens that show them. */
        val viewUsage = ViewUsageBus()
    }
}
