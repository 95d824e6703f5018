/*
 * Reads each element of a top-level array, or consecutive top-level values, binding each to the
 * given class with the shared Gson. hasNext enters the array on its first look; next binds one
 * value.
 */
package flipboard.json

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.EOFException
import java.io.Reader

/** Reads the elements of a top-level JSON array, or JSON values written one after another. */
class JsonIterator<T>(reader: Reader, private val type: Class<T>) : Iterator<T>, Closeable {
    /**
     * Lenient, so several top-level values may follow one another.
     */
    private val json = JsonReader(reader).apply { isLenient = true }
    private var started = false

    override fun hasNext(): Boolean {
        try {
            // Only the first call may enter a top-level array.
            if (!started && json.peek() == JsonToken.BEGIN_ARRAY) json.beginArray()
        } catch (e: EOFException) {
            return false // empty input
        }
        started = true
        // The end of the input or the closing of the array ends the iteration.
        return json.peek().let { it != JsonToken.END_DOCUMENT && it != JsonToken.END_ARRAY }
    }

    override fun next(): T = if (hasNext()) JsonSerializer.gson.fromJson(json, type) else throw NoSuchElementException()

    override fun close() = json.close()
}
