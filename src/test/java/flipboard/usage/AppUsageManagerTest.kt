package flipboard.usage

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import flipboard.experiments.Bucketing
import flipboard.model.UserInfo
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AppUsageManagerTest {
    @get:Rule
    val server = LocalServerRule()

    private val manager get() = FlipboardManager.instance
    private val app get() = RuntimeEnvironment.getApplication()

    private fun uploaded(marker: String) = server.store.usage.firstOrNull { it.body.contains(marker) }

    private fun submit(marker: String) =
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.nav_from, marker).submit()

    private fun setConnected(connected: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
    }

    @Test
    fun launchIsRecordedWithSessionId() {
        val before = manager.sharedPreferences.getInt("launchCount", 0)
        val versionBefore = manager.sharedPreferences.getInt("currentVersionLaunchCount", 0)
        AppUsageManager.recordLaunch()
        assertEquals(before + 1, manager.sharedPreferences.getInt("launchCount", 0))
        assertEquals(versionBefore + 1, manager.sharedPreferences.getInt("currentVersionLaunchCount", 0))
        assertTrue(AppUsageManager.getSessionId()!!.matches(Regex("\\d{2}-\\d{3}-\\d{2}")))
        assertTrue(AppUsageManager.getSessionId()!!.endsWith("-%02d".format((before + 1) % 100)))
    }

    @Test
    fun submittedEventsUploadWithCommonFields() {
        val marker = UUID.randomUUID().toString()
        submit(marker)
        waitFor(what = "the upload") { uploaded(marker) != null }
        val body = uploaded(marker)!!.body
        assertTrue(body.contains("\"udid\":\"${manager.udid}\"") && body.contains("\"userid\":0"))
        assertTrue(body.contains("\"session_id\":\"${AppUsageManager.getSessionId()}\""))
        waitFor(what = "the upload count") { manager.networkManager.activeUploads.get() == 0 }
    }

    @Test
    fun eventsWaitWhileOffline() {
        setConnected(false)
        val marker = UUID.randomUUID().toString()
        submit(marker)
        Thread.sleep(300)
        assertEquals(null, uploaded(marker))
        setConnected(true)
        waitFor(what = "the upload after reconnecting") { uploaded(marker) != null }
    }

    @Test
    fun crashIsCachedThenSent() {
        val marker = UUID.randomUUID().toString()
        manager.crashInfo.lastSectionId = marker
        AppUsageManager.logCrash(Thread.currentThread(), IllegalStateException("boom"))
        AppUsageManager.networkBecameAvailable()
        waitFor(what = "the crash report") { uploaded(marker) != null }
        assertTrue(uploaded(marker)!!.body.contains("crash_report"))
    }

    @Test
    fun userIdAndSampledPerformanceEvents() {
        assertEquals(0L, AppUsageManager.getUserId())
        manager.user.setUserInfo(UserInfo().apply { userid = "1001" })
        assertEquals(1001L, AppUsageManager.getUserId())
        val settings = ConfigLoader.getSettings()
        val marker = UUID.randomUUID().toString()
        val rate = settings.PerformanceUsageSample
        try {
            settings.PerformanceUsageSample = 0f
            assertFalse(AppUsageManager.shouldSample())
            AppUsageManager.logPerformanceEvent(UsageEvent.EventAction.unwanted, "never-$marker")
            settings.PerformanceUsageSample = 1.5f
            assertTrue(AppUsageManager.shouldSample())
            AppUsageManager.logPerformanceEvent(UsageEvent.EventAction.unwanted, "always-$marker")
            waitFor(what = "the performance event") { uploaded("always-$marker") != null }
            assertEquals(null, uploaded("never-$marker"))
            settings.PerformanceUsageSample = 0.5f
            assertEquals(Bucketing.isInRange(0, manager.udid, 1000, 1, 500), AppUsageManager.shouldSample())
        } finally {
            settings.PerformanceUsageSample = rate
        }
    }
}
