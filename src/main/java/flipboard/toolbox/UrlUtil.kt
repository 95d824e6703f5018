/*
 * UTF-8 form encoding and decoding of url parts, and a trimmed url's host, null when unparseable
 * or hostless.
 */
package flipboard.toolbox

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object UrlUtil {
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    @JvmStatic
    fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    @JvmStatic
    fun getHost(url: String): String? = runCatching { URI(url.trim()).host }.getOrNull()
}
