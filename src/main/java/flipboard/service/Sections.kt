package flipboard.service

/** Fetches the first page of each section again, trying each up to [retries] more times. */
fun refreshSections(sections: Collection<Section>, onlyIfStale: Boolean, retries: Int) {
    for (section in sections) {
        SectionFetcher.fetch(section, onlyIfStale, retries, null, false, SectionFetcher.PAGE_SIZE)
    }
}
