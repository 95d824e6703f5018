package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import flipboard.json.JsonSerializer
import flipboard.service.FlipboardManager

/**
 * A persistent typed key-value store for the favorites: each value is kept as JSON in its own
 * preferences file and read back as the type asked for.
 */
class FavoritesStore private constructor(private val prefs: SharedPreferences) {
    /** The stored value, or null when the key is absent. Primitive classes give boxed values. */
    fun <T> get(key: String, type: Class<T>): T? = prefs.getString(key, null)?.let { JsonSerializer.fromJson(it, type) }

    fun put(key: String, value: Any) {
        prefs.edit().putString(key, JsonSerializer.toJson(value)).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** Every stored entry, with JSON objects as maps and lists. */
    fun getAll(): Map<String, Any> =
        prefs.all.mapNotNull { (key, value) -> JsonSerializer.fromJson(value as String, Any::class.java)?.let { key to it } }.toMap()

    companion object {
        /** The store over the app's "favorites" preferences (Android keeps one such object per process). */
        @JvmStatic
        fun instance(): FavoritesStore =
            FavoritesStore(FlipboardManager.instance.appContext.getSharedPreferences("favorites", Context.MODE_PRIVATE))

        @JvmStatic
        fun favoritesKey(): String = "favorites"

        @JvmStatic
        fun countKey(): String = "favorites_count"
    }
}
