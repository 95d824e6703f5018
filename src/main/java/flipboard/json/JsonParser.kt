/*
 * Reads JSON text into one object, or into an iterator over an array's elements or consecutive
 * values.
 */
package flipboard.json

import java.io.StringReader

object JsonParser {
    @JvmStatic
    fun <T> parse(json: String, type: Class<T>): T? = JsonSerializer.fromJson(json, type)

    @JvmStatic
    fun <T> iterate(json: String, type: Class<T>) = JsonIterator(StringReader(json), type)
}
