/*
 * Supplies the app-specific values the base UsageManager needs: ids, version, network details,
 * locale and JSON (de)serialization of events. Construction counts a launch immediately and
 * schedules a daily timer that counts another just before midnight. It also forwards each regained
 * connection to networkBecameAvailable. recordLaunch keeps launch counters in shared preferences
 * and derives the session id from them. Performance events pass through a sampling gate driven by
 * the configured rate and the device udid.
 */
package flipboard.usage

import android.content.Context
import android.telephony.TelephonyManager
import flipboard.experiments.Bucketing
import flipboard.experiments.Experiments
import flipboard.json.IteratorUtil
import flipboard.json.JsonSerializer
import flipboard.service.FlipboardManager as AppManager
import flipboard.service.ConfigLoader
import flipboard.toolbox.MathUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * A class for managing usage event storage and submission. This is Android code specific.
 */
object AppUsageManager : UsageManager(AppManager.instance.appContext, AppManager.instance.networkManager.state) {
    /**
     * Built once, on the first getVersion call.
     */
    private val appVersion: String by lazy { UsageManager.constructAppVersionString("4.1.5", 4293, false, false) }
    /**
     * recordLaunch sets this, and init calls it, so the value is present once the object exists.
     */
    private var sessionId: String? = null

    override fun getSessionId(): String? {
        return sessionId
    }

    init {
        val calendar = Calendar.getInstance()
        // Time since midnight counts hours and minutes only, ignoring seconds.
        var existingTimeToday = calendar.get(Calendar.HOUR_OF_DAY) * 3600L * 1000
        existingTimeToday += calendar.get(Calendar.MINUTE).toLong() * 60 * 1000
        val millisPerDay = 86400000L
        // At 14:30: existing = 52,200,000 ms, delay = 86,400,000 − 52,200,000 − 60,000 =
        // 34,140,000 ms, so the first run falls at 23:59. Its smallest value is 0, reached from
        // 23:59 on, so the delay is never negative.
        val initialDelay = millisPerDay - existingTimeToday - 1000L * 60
        // Timer(String) starts a non-daemon thread. schedule with a period repeats every 24 hours
        // with fixed delay, and each run also raises both launch counters.
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                recordLaunch()
            }
        }, initialDelay, millisPerDay)
        recordLaunch()
        val connectivityChanges = AppManager.instance.networkManager.connectivityChanges
        // Only transitions to connected are passed on; disconnects are filtered out.
        connectivityChanges.observable.filter { connected -> connected }.subscribe { AppUsageManager.networkBecameAvailable() }
    }

    fun recordLaunch() {
        val preferences = AppManager.instance.sharedPreferences
        // Both counters default to 0. apply writes them asynchronously.
        var launchCount = preferences.getInt("launchCount", 0)
        var currentVersionLaunchCount = preferences.getInt("currentVersionLaunchCount", 0)
        launchCount++
        currentVersionLaunchCount++
        preferences.edit().putInt("launchCount", launchCount).putInt("currentVersionLaunchCount", currentVersionLaunchCount).apply()
        val calendar = Calendar.getInstance()
        // Two-digit year, zero-padded day of year, and launchCount mod 100: day 5 with launchCount
        // 123 gives the parts 005 and 23.
        sessionId = StringUtil.format("%02d-%03d-%02d", calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.DAY_OF_YEAR), launchCount % 100)
    }

    override fun startingUpload() {
        // Shared with the network manager, so each startingUpload must be paired with one
        // finishedUpload.
        AppManager.instance.networkManager.activeUploads.incrementAndGet()
    }

    override fun finishedUpload() {
        AppManager.instance.networkManager.activeUploads.decrementAndGet()
    }

    override fun serialize(usageEvent: Any): String = JsonSerializer.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonSerializer.writeJson(usageEvent, outputStream)
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        return IteratorUtil.toList(JsonSerializer.readIterator(inputStream, UsageEvent::class.java))
    }

    override fun getProductType(): UsageEvent.ProductType {
        return UsageEvent.ProductType.android
    }

    override fun getUdid(): String {
        return AppManager.instance.udid
    }

    override fun getUserId(): Long {
        // Logged-out users report 0. Otherwise parseLong throws NumberFormatException if uid is
        // not numeric.
        return if (AppManager.instance.isLoggedOut()) 0 else java.lang.Long.parseLong(AppManager.instance.user.uid)
    }

    override fun getVersion(): String {
        return appVersion
    }


    override fun getAppMode(): String {
        return AppManager.instance.appMode.modeName
    }

    override fun getActivatedVersion(): String {
        return AppManager.instance.activatedVersion()
    }

    override fun getRunningExperiments(): String {
        return Experiments.runningExperiments()
    }

    override fun isChina(): Boolean {
        return false
    }

    override fun getFromBriefing(): Boolean? {
        // Returns true or null, never false.
        return if (AppManager.instance.sharedPreferences.getBoolean(AppManager.PREF_KEY_FROM_BRIEFING, false)) true else null
    }

    override fun getReferringCampaign(): String? {
        return AppManager.instance.sharedPreferences.getString(AppManager.PREF_KEY_REFERRING_CAMPAIGN, null)
    }

    override fun getContentGuideEdition(): String? {
        var contentGuideEdition: String? = null
        // The current edition's locale takes precedence, then the stored preference, and the
        // result is null when neither exists.
        val edition = AppManager.instance.currentEdition
        if (edition != null) {
            contentGuideEdition = edition.locale
        }
        return contentGuideEdition ?: AppManager.instance.sharedPreferences.getString("content_guide_locale", null)
    }

    override fun getUsageUrl(): String {
        return ConfigLoader.getSettings().UsageV2Host
    }

    override fun getNetworkOperatorName(): String {
        val telephonyManager = AppManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperatorName
    }

    override fun getNetwork(): String {
        return AppManager.instance.networkManager.networkName()
    }

    fun logCrash(thread: Thread, ex: Throwable) {
        // The crash is added to the cache rather than submitted. The exception class name goes
        // into type and the thread name into target id.
        addToCache(
            listOf(
                UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, AppManager.instance.crashInfo.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id, AppManager.instance.crashInfo.lastItemId)
                    .set(UsageEvent.CommonEventData.url, AppManager.instance.crashInfo.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from, AppManager.instance.crashInfo.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                    .set(UsageEvent.CommonEventData.target_id, thread.name)
            )
        )
    }

    private val sampleRate: Float
        get() {
            // The build's store flavor is compared with the beta flavor, which always samples.
            val value = if ("store" != "play-beta")
                // Recomputed from the current config on every read and clamped to 0..1, so 1.7
                // becomes 1 and −0.2 becomes 0.
                MathUtil.clamp(ConfigLoader.getSettings().PerformanceUsageSample, 0f, 1f)
            else
                1f

            return value
        }

    fun shouldSample(): Boolean {
        val rate = sampleRate
        // A rate of 0 never samples and 1 always does. Otherwise the rate is scaled and truncated:
        // 0.25 gives 250, 0.0015 gives 1, and that value is checked together with the udid by
        // Bucketing.
        return rate != 0f && (rate == 1f || Bucketing.isInRange(0, AppManager.instance.udid, 1000, 1, (rate * 1000).toInt()))
    }

    fun logPerformanceTimed(
        eventAction: UsageEvent.EventAction, type: String?, sectionId: String?, partnerId: String?, itemPartnerId: String?, url: String?, timeSpent: Long) {
        if (shouldSample()) {
            val event = UsageEvent.create(eventAction, UsageEvent.EventCategory.performance)
            event.set(UsageEvent.CommonEventData.type, type)
            // stream_id is set explicitly to null for every performance event.
            event.set(UsageEvent.CommonEventData.stream_id, null)
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
            event.set(UsageEvent.CommonEventData.partner_id, partnerId)
            event.set(UsageEvent.CommonEventData.item_partner_id, itemPartnerId)
            event.set(UsageEvent.CommonEventData.url, url)
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            // This reads the getter again, so it reflects the config at this moment.
            event.set("sample_rate", sampleRate)
            event.set("count", 1)
            event.submit()
        }
    }

    /**
     * JvmStatic lets Java call this directly on the class.
     */
    @JvmStatic fun logPerformanceEvent(eventAction: UsageEvent.EventAction, type: String?) {
        if (shouldSample()) {
            val event = UsageEvent.create(eventAction, UsageEvent.EventCategory.performance)
            event.set(UsageEvent.CommonEventData.type, type)
            event.set("count", 1)
            event.set("sample_rate", sampleRate)
            event.submit()
        }
    }
}
