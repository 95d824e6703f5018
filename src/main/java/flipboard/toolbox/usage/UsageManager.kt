package flipboard.toolbox.usage

import android.content.Context
import flipboard.io.HttpRequests
import flipboard.toolbox.NetworkManager
import flipboard.util.Log2
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Keeps submitted usage events in a cache file and uploads them to [getUsageUrl] while the
 * network is connected. The app's subclass supplies the common fields and the serialization.
 * The constructor calls none of the overridable members.
 */
abstract class UsageManager(context: Context, private val networkState: NetworkManager.State) {
    private val filesDir: File = context.filesDir
    private val cacheFile = File(filesDir, "usage_events")
    private val sendingFile = File(filesDir, "usage_events_sending")
    private val lock = Any()
    private val uploader = Executors.newSingleThreadExecutor { r -> Thread(r, "usage upload").apply { isDaemon = true } }

    init {
        instance = this
    }

    abstract fun getSessionId(): String?
    abstract fun startingUpload()
    abstract fun finishedUpload()
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    abstract fun getProductType(): UsageEvent.ProductType
    abstract fun getUdid(): String
    abstract fun getUserId(): Long
    abstract fun getVersion(): String
    abstract fun getAppMode(): String
    abstract fun getActivatedVersion(): String
    abstract fun getRunningExperiments(): String
    abstract fun isChina(): Boolean
    abstract fun getFromBriefing(): Boolean?
    abstract fun getReferringCampaign(): String?
    abstract fun getContentGuideEdition(): String?
    abstract fun getUsageUrl(): String
    abstract fun getNetworkOperatorName(): String
    abstract fun getNetwork(): String

    /** Adds the common fields, caches the event and starts an upload. */
    fun submit(event: UsageEvent) {
        event.properties.apply {
            put("time", System.currentTimeMillis())
            put("prod_type", getProductType().name)
            put("udid", getUdid())
            put("userid", getUserId())
            put("ver", getVersion())
            put("session_id", getSessionId())
            put("app_mode", getAppMode())
            put("activated_version", getActivatedVersion())
            put("experiments", getRunningExperiments())
            put("china", isChina())
            put("from_briefing", getFromBriefing())
            put("referring_campaign", getReferringCampaign())
            put("edition", getContentGuideEdition())
            put("network", getNetwork())
            put("operator", getNetworkOperatorName())
        }
        addToCache(listOf(event))
        uploader.execute { upload() }
    }

    fun addToCache(events: List<UsageEvent>) {
        synchronized(lock) {
            filesDir.mkdirs()
            FileOutputStream(cacheFile, true).use { out -> events.forEach { serialize(it, out) } }
        }
    }

    /** Sends the events kept while offline. */
    fun networkBecameAvailable() {
        uploader.execute { upload() }
    }

    /**
     * Posts the cached events as one JSON array. The batch being sent is moved aside, so events
     * cached meanwhile wait for the next upload; a failed batch is sent again next time.
     */
    private fun upload() {
        if (!networkState.isConnected()) return
        synchronized(lock) {
            if (!sendingFile.exists()) {
                if (!cacheFile.exists() || !cacheFile.renameTo(sendingFile)) return
            }
        }
        val events = sendingFile.inputStream().use { readValues(it) }
        if (events.isEmpty()) {
            sendingFile.delete()
            return
        }
        startingUpload()
        try {
            val body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), serialize(events))
            val request = HttpRequests.newRequestBuilder().url(getUsageUrl()).post(body).build()
            HttpRequests.sharedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    sendingFile.delete()
                } else {
                    log.warn("usage upload failed: %s", response.code())
                }
            }
        } catch (e: Exception) {
            log.warn("usage upload failed: %s", e)
        } finally {
            finishedUpload()
        }
        synchronized(lock) {
            if (sendingFile.exists() || !cacheFile.exists()) return
        }
        upload()
    }

    companion object {
        private val log = Log2.create("usage")

        /** The running manager; set when it is created. */
        @JvmStatic
        var instance: UsageManager? = null
            private set

        @JvmStatic
        fun constructAppVersionString(version: String, build: Int, beta: Boolean, china: Boolean): String =
            "$version.$build" + (if (beta) "-beta" else "") + (if (china) "-china" else "")
    }
}
