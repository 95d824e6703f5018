package flipboard.gui.section

/**
 * How a section fetches more items at its end: by pulling up past the last page, or on its own
 * while flipping close to the end.
 */
enum class LoadMoreMode { PULL_TO_LOAD, AUTOMATIC }
