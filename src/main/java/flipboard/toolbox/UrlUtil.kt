package flipboard.toolbox

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object UrlUtil {
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    @JvmStatic
    fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    /** The host of the url, or null when it has none or cannot be parsed. */
    @JvmStatic
    fun getHost(url: String): String? =
        try {
            URI(url.trim()).host
        } catch (e: Exception) {
            null
        }
}
