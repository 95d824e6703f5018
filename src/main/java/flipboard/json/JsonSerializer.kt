package flipboard.json

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.InputStream
import java.io.OutputStream

/** JSON binding, handed on to Gson. */
object JsonSerializer {
    @JvmField
    val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    @JvmStatic
    fun toJson(value: Any): String = gson.toJson(value)

    /** Writes the value and a newline, leaving the stream open. */
    @JvmStatic
    fun writeJson(value: Any, outputStream: OutputStream) = outputStream.write((toJson(value) + "\n").toByteArray())

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = gson.fromJson(json, type)

    @JvmStatic
    fun <T> readIterator(inputStream: InputStream, type: Class<T>) = JsonIterator(inputStream.reader(), type)
}
