package flipboard.json

import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.EOFException
import java.io.Reader

/**
 * Reads values one at a time: the elements of a top-level JSON array, or JSON values written
 * one after another.
 */
class JsonIterator<T>(reader: Reader, private val type: Class<T>) : Iterator<T>, Closeable {
    private val jsonReader = JsonReader(reader).apply { isLenient = true }
    private var inArray: Boolean? = null

    override fun hasNext(): Boolean {
        if (inArray == null) {
            // An empty input holds no values.
            inArray = try {
                jsonReader.peek() == JsonToken.BEGIN_ARRAY
            } catch (e: EOFException) {
                return false
            }
            if (inArray == true) jsonReader.beginArray()
        }
        val token = jsonReader.peek()
        return token != JsonToken.END_DOCUMENT && token != JsonToken.END_ARRAY
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        return JsonSerializer.gson.fromJson<T>(jsonReader, type) ?: throw JsonParseException("null value")
    }

    override fun close() {
        jsonReader.close()
    }
}
