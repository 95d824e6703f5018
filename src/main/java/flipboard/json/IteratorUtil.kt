/*
 * Drains an iterator into a list, using up its remaining elements.
 */
package flipboard.json

object IteratorUtil {
    @JvmStatic
    fun <T> toList(iterator: Iterator<T>) = iterator.asSequence().toList()
}
