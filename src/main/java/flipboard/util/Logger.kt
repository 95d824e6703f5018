package flipboard.util

/** Logger is Log2 under the other name some files use. */
typealias Logger = Log2
