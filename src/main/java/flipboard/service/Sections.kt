package flipboard.service

import android.os.SystemClock

/** Fetches the first page of each section again, trying each up to [retries] more times. */
fun refreshSections(sections: Collection<Section>, onlyIfStale: Boolean, retries: Int) {
    for (section in sections) {
        section.lastRefreshTime = SystemClock.elapsedRealtime()
        SectionFetcher.fetch(section, onlyIfStale, retries, null, false, SectionFetcher.PAGE_SIZE)
    }
}
