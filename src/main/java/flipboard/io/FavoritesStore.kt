package flipboard.io

import android.content.Context
import flipboard.json.JsonSerializer
import flipboard.service.FlipboardManager

/** A persistent typed key-value store: values kept as JSON in the "favorites" preferences. */
class FavoritesStore private constructor() {
    private val prefs = FlipboardManager.instance.appContext.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    /** The value, or null when absent; primitive classes give boxed values. */
    fun <T> get(key: String, type: Class<T>): T? = prefs.getString(key, null)?.let { JsonSerializer.fromJson(it, type) }

    fun put(key: String, value: Any) = prefs.edit().putString(key, JsonSerializer.toJson(value)).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun clear() = prefs.edit().clear().apply()

    fun getAll(): Map<String, Any> = prefs.all.mapValues { JsonSerializer.fromJson(it.value as String, Any::class.java)!! }

    companion object {
        @JvmStatic
        fun instance() = FavoritesStore()

        @JvmStatic
        fun favoritesKey() = "favorites"

        @JvmStatic
        fun countKey() = "favorites_count"
    }
}
