package flipboard.service

import android.app.Activity
import flipboard.io.HttpRequests
import okhttp3.HttpUrl
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException

/**
 * The one backend client (FlipboardManager's `flap`, `flapClient`, `networkClient`, `getApi()`).
 * `network`, `api` and `getService()` are the Retrofit interface; the calls that take more than one
 * request live here. Every request goes to FlapService's base URL (the "server_baseurl" setting, followed
 * live), on the app's shared OkHttpClient, and carries the signed-in user's id.
 */
class FlapClient {

    private val shortUrls = HashMap<String, String>()

    val client: FlapClient
        get() = this

    val network: FlapNetwork = Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(HttpRequests.sharedClient.newBuilder().addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(request.newBuilder().url(liveUrl(request.url())).build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(FlapNetwork::class.java)

    val api: FlapNetwork
        get() = network

    fun getService(): FlapNetwork = network

    /** Moves a request made against the placeholder base onto the configured server. */
    private fun liveUrl(url: HttpUrl): HttpUrl {
        val base = HttpUrl.parse(FlipboardManager.instance.flapService.baseUrl) ?: throw IOException("invalid server_baseurl")
        val builder = base.newBuilder()
                .encodedPath(base.encodedPath().trimEnd('/') + url.encodedPath())
                .encodedQuery(url.encodedQuery())
        if (url.queryParameter("userid") == null) {
            builder.addQueryParameter("userid", FlipboardManager.instance?.user?.uid ?: User.ANONYMOUS_UID)
        }
        return builder.build()
    }

    /** Reads the user's state from the server. */
    fun refreshUserState(): Observable<FlapNetwork.UserState> =
            network.getUserState().flatMap { state -> checked(state) }

    /** Adds a section made on the device to the user's sections on the server, then reads the user's state again. */
    fun syncSection(section: Section): Observable<FlapNetwork.UserState> {
        val toc = section.tocSection
        return network.addSection(toc.remoteid, section.title(), toc.imageUrl, toc.feedType)
                .flatMap { result -> checked(result) }
                .flatMap { refreshUserState() }
    }

    /** Creates a topic board; a board the user already has ends in [DuplicateBoardException]. */
    fun createBoard(title: String, rootTopic: String, topicIds: List<String>): Observable<FlapNetwork.SectionResult> =
            network.createBoard(title, rootTopic, topicIds).flatMap { result ->
                if (!result.success && result.errorcode == ERROR_DUPLICATE_BOARD) {
                    Observable.error<FlapNetwork.SectionResult>(DuplicateBoardException(result.errormessage))
                } else {
                    checked(result)
                }
            }

    fun getContentGuide(remoteid: String): Observable<FlapNetwork.ContentGuide> =
            network.getContentGuide(remoteid).flatMap { guide -> checked(guide) }

    /** Search on the io scheduler; `categories` picks the kind of answer (e.g. "autosuggest"). */
    fun search(query: String, categories: String): Observable<flipboard.model.SearchResultStream> =
            network.sectionSearch(query, categories).subscribeOn(Schedulers.io())

    /**
     * A short link to a section, as (section id, link). A link already made is reused unless
     * [refresh] is set.
     */
    fun getShortUrl(activity: Activity, remoteid: String, title: String?, imageUrl: String?, refresh: Boolean): Observable<Pair<String, String>> {
        val known = synchronized(shortUrls) { shortUrls[remoteid] }
        if (known != null && !refresh) {
            return Observable.just(Pair(remoteid, known))
        }
        return network.shortenSection(remoteid, title, imageUrl)
                .subscribeOn(Schedulers.io())
                .flatMap { result -> checked(result) }
                .map { result ->
                    synchronized(shortUrls) { shortUrls[remoteid] = result.result }
                    Pair(remoteid, result.result)
                }
    }

    private fun <T : FlapNetwork.Result> checked(result: T): Observable<T> =
            if (result.success) Observable.just(result) else Observable.error(IOException(result.errormessage ?: "request failed"))

    companion object {
        /** The server's errorcode for a board the user already has. */
        const val ERROR_DUPLICATE_BOARD = 1120
    }
}
