/*
 * A null map, a missing key or a value of an unexpected type gives the default or null rather than
 * an error.
 */
package flipboard.toolbox

import java.security.MessageDigest

/** Reads values of maps parsed from JSON. */
object JsonUtil {
    /**
     * A String counts as true only when it equals "true" ignoring case, so "yes" gives false, not
     * the default.
     */
    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean) =
        when (val value = map?.get(key)) {
            is Boolean -> value
            is String -> value.toBoolean()
            else -> defaultValue
        }

    @JvmStatic
    fun getString(map: Map<String, *>?, key: String): String? = map?.get(key)?.toString()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, *>?, key: String) = map?.get(key) as? Map<String, Any?>

    @JvmStatic
    fun isEmpty(value: String?) = value.isNullOrEmpty()

    /** SHA-1 as lower-case hex. */
    @JvmStatic
    fun hash(value: String) = MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
