/*
 * Gives callers the one client shared by every instance, a random id for each instance, and
 * reading of a response body as text.
 */
package flipboard.io

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.UUID

/** The app's HTTP access over one shared OkHttpClient. */
class HttpRequests {
    @JvmField
    val client: OkHttpClient = sharedClient

    /**
     * Set once per instance, so each HttpRequests has its own id.
     */
    private val jobId = UUID.randomUUID().toString()

    fun getJobId() = jobId

    @Throws(IOException::class)
    fun readBody(response: Response): String = response.body()?.string() ?: throw IOException("no body")

    companion object {
        @JvmField
        val sharedClient = OkHttpClient()

        @JvmStatic
        fun newRequestBuilder() = Request.Builder()
    }
}
