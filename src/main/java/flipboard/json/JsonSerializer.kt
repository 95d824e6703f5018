package flipboard.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * JSON binding of the app's objects, handed on to Gson.
 */
object JsonSerializer {
    @JvmField
    val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    @JvmStatic
    fun toJson(value: Any): String = gson.toJson(value)

    /** Writes the value followed by a newline; the stream stays open for more values. */
    @JvmStatic
    fun writeJson(value: Any, outputStream: OutputStream) {
        val writer = OutputStreamWriter(outputStream, Charsets.UTF_8)
        gson.toJson(value, writer)
        writer.write("\n")
        writer.flush()
    }

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = gson.fromJson(json, type)

    /** Iterates the values of a JSON array, or of JSON values written one after another. */
    @JvmStatic
    fun <T> readIterator(inputStream: InputStream, type: Class<T>): JsonIterator<T> = JsonIterator(inputStream.reader(Charsets.UTF_8), type)
}
