/*
 * Keeps usage events in a file and posts them in batches to the usage url. submit stamps each
 * event with the common properties from the abstract getters, appends it to the cache file and
 * queues an upload on one background thread. An upload renames the cache to a sending file under
 * the lock that guards appends, and deletes that file only after a successful response, so a
 * failed batch is sent first next time.
 */
package flipboard.toolbox.usage

import android.content.Context
import flipboard.io.HttpRequests
import flipboard.service.FlipboardManager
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
 * Caches submitted events in a file and posts them to [getUsageUrl] while connected; a failed batch
 * is kept for the next upload. The constructor calls no overridable member.
 */
abstract class UsageManager(context: Context, private val networkState: NetworkManager.State) {
    // Read each time: the files folder of the running app (tests create one app after another).
    private val dir: File get() = FlipboardManager.instance?.appContext?.filesDir ?: appContext.filesDir
    private val cacheFile get() = File(dir, "usage_events")
    private val sendingFile get() = File(dir, "usage_events_sending")
    private val appContext = context.applicationContext ?: context
    /**
     * Single daemon thread: uploads never overlap and run in the order queued.
     */
    private val uploader = Executors.newSingleThreadExecutor { Thread(it, "usage").apply { isDaemon = true } }

    init {
        // Each new manager replaces the one UsageEvent.submit hands events to.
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
        // putAll overwrites same-named properties already on the event; time is epoch milliseconds
        // at submit.
        event.properties.putAll(mapOf("time" to System.currentTimeMillis(), "prod_type" to getProductType().name,
            "udid" to getUdid(), "userid" to getUserId(), "ver" to getVersion(), "session_id" to getSessionId(),
            "app_mode" to getAppMode(), "activated_version" to getActivatedVersion(), "experiments" to getRunningExperiments(),
            "china" to isChina(), "from_briefing" to getFromBriefing(), "referring_campaign" to getReferringCampaign(),
            "edition" to getContentGuideEdition(), "network" to getNetwork(), "operator" to getNetworkOperatorName()))
        addToCache(listOf(event))
        networkBecameAvailable()
    }

    @Synchronized
    fun addToCache(events: List<UsageEvent>) {
        dir.mkdirs()
        // Append mode keeps unsent events ahead of newer ones.
        FileOutputStream(cacheFile, true).use { out -> events.forEach { serialize(it, out) } }
    }

    fun networkBecameAvailable() {
        uploader.execute { upload() }
    }

    private fun upload() {
        // Offline: the cache stays until a later submit or networkBecameAvailable.
        if (!networkState.isConnected()) return
        val cache = cacheFile
        val sending = sendingFile
        synchronized(this) {
            // A leftover sending file is resent as is; otherwise the cache becomes it; with
            // neither, or a failed rename, nothing is sent.
            if (!sending.exists() && !(cache.exists() && cache.renameTo(sending))) return
        }
        // Read outside the lock, so submits keep appending to a new cache meanwhile.
        val events = sending.inputStream().use { readValues(it) }
        startingUpload()
        try {
            val body = RequestBody.create(MediaType.get("application/json"), serialize(events))
            val request = HttpRequests.newRequestBuilder().url(getUsageUrl()).post(body).build()
            // A non-success status returns before the delete, keeping the batch; finishedUpload
            // still runs.
            HttpRequests.sharedClient.newCall(request).execute().use { if (!it.isSuccessful) return }
            sending.delete()
        } catch (e: Exception) {
            // Thrown errors also keep the batch for the next attempt.
            log.warn("usage upload failed: %s", e)
            return
        } finally {
            finishedUpload()
        }
        // After a delivered batch, sends what was cached meanwhile, repeating while sends succeed.
        upload()
    }

    companion object {
        private val log = Log2.create("usage")

        /** The running manager, which [UsageEvent.submit] hands events to. */
        @JvmStatic
        var instance: UsageManager? = null
            private set

        @JvmStatic
        fun constructAppVersionString(version: String, build: Int, beta: Boolean, china: Boolean): String =
            "$version.$build" + (if (beta) "-beta" else "") + (if (china) "-china" else "")
    }
}
