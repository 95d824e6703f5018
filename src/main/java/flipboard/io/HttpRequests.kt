package flipboard.io

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP access: one shared OkHttpClient for every request.
 */
class HttpRequests {
    @JvmField
    val client: OkHttpClient = sharedClient

    /** Names this app process in requests that carry a job id. */
    private val jobId: String = UUID.randomUUID().toString()

    fun getJobId(): String = jobId

    /** The body of the response as text. */
    @Throws(IOException::class)
    fun readBody(response: Response): String = response.body()?.string() ?: throw IOException("empty response body")

    companion object {
        @JvmField
        val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        @JvmStatic
        fun newRequestBuilder(): Request.Builder = Request.Builder()
    }
}
