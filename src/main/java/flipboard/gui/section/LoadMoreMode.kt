package flipboard.gui.section

/** More items come by pulling up past the last page, or on their own when flipping near the end. */
enum class LoadMoreMode { PULL_TO_LOAD, AUTOMATIC }
