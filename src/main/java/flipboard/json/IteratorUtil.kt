package flipboard.json

object IteratorUtil {
    @JvmStatic
    fun <T> toList(iterator: Iterator<T>): List<T> {
        val list = ArrayList<T>()
        iterator.forEachRemaining { list.add(it) }
        return list
    }
}
