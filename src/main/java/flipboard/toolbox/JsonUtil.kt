package flipboard.toolbox

import java.security.MessageDigest

/**
 * Reads values out of maps parsed from JSON.
 */
object JsonUtil {
    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean =
        when (val value = map?.get(key)) {
            is Boolean -> value
            is String -> value.toBoolean()
            is Number -> value.toInt() != 0
            else -> defaultValue
        }

    @JvmStatic
    fun getString(map: Map<String, *>?, key: String): String? = map?.get(key)?.toString()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, *>?, key: String): Map<String, Any?>? = map?.get(key) as? Map<String, Any?>

    @JvmStatic
    fun isEmpty(value: String?): Boolean = value == null || value.isEmpty()

    /** SHA-1 of the UTF-8 bytes as lower-case hex. */
    @JvmStatic
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { String.format("%02x", it) }
}
