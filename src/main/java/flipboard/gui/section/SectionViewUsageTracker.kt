package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.ImpressionTracker
import flipboard.service.Section
import rx.Observable

/** What one visit of a section counts: flips, taps, items, time (paused time left out), pages landed on. */
class SectionViewUsageTracker {
    var flipCount = 0
    var tapCount = 0
    val items: MutableCollection<FeedItem> = LinkedHashSet()
    var enterTime = SystemClock.elapsedRealtime()
    var pauseTime = 0L
    var paused = false
    var viewTime = 0L
    private var pausedTotal = 0L
    private val landed = LinkedHashSet<Int>()
    private var stopped = false

    fun resume() {
        if (paused) pausedTotal += SystemClock.elapsedRealtime() - pauseTime
        paused = false
    }

    fun layoutTime() = SystemClock.elapsedRealtime() - enterTime - pausedTotal

    /** A flip settled on a page: its ad impression is tracked the first time. */
    fun onPageLanded(index: Int, ad: Ad?, itemCount: Int, extras: Bundle?) {
        if (!stopped && landed.add(index) && ad != null) ImpressionTracker.adTracker.track(ad)
    }

    fun snapshot() = Bundle().apply { putIntegerArrayList("pages_seen", ArrayList(landed)) }

    fun stop() {
        stopped = true
    }

    class SectionFilter(private val sectionId: String?) {
        fun matches(section: Section) = sectionId == section.feed.remoteid
    }

    class ViewUsage(val filter: SectionFilter, val time: Long)

    class Bus {
        val subject = rx.subjects.PublishSubject.create<ViewUsage>()

        fun observe(): Observable<ViewUsage> = subject

        fun post(usage: ViewUsage) = subject.onNext(usage)
    }

    companion object {
        /** Time spent on items of a section, posted by the screen that shows them. */
        val viewUsage = Bus()
    }
}
