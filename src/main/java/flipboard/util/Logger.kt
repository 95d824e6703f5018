package flipboard.util

/** Logger is Log2. */
typealias Logger = Log2
