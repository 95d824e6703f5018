package flipboard.service

import android.os.SystemClock

/**
 * Fetches the first page of each section again, trying each up to [retries] more times. With
 * [onlyIfStale], sections fetched recently are left alone. A successful fetch sets the section's
 * lastFetchTime.
 */
fun refreshSections(sections: Collection<Section>, onlyIfStale: Boolean, retries: Int) {
    for (section in sections) {
        section.lastRefreshTime = SystemClock.elapsedRealtime()
        SectionFetcher.fetch(section, onlyIfStale, retries, null, false, SectionFetcher.PAGE_SIZE)
    }
}
