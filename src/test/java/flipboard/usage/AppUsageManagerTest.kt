package flipboard.usage

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import flipboard.experiments.Bucketing
import flipboard.model.UserInfo
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AppUsageManagerTest {
    @get:Rule
    val server = LocalServerRule()
    private val m get() = FlipboardManager.instance
    private val aum = AppUsageManager

    private fun sent(marker: String) = server.store.usage.firstOrNull { it.body.contains(marker) }?.body

    private fun online(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun launchAndUploads() {
        val count = m.sharedPreferences.getInt("launchCount", 0)
        aum.recordLaunch()
        assertEquals(count + 1, m.sharedPreferences.getInt("launchCount", 0))
        assertTrue(aum.getSessionId()!!.matches(Regex("\\d{2}-\\d{3}-%02d".format((count + 1) % 100))))
        online(false)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.nav_from, "m1").submit()
        Thread.sleep(200)
        assertEquals(null, sent("m1"))
        online(true)
        waitFor { sent("\"m1\"") != null }
        assertTrue(sent("\"m1\"")!!.contains("\"udid\":\"${m.udid}\",\"userid\":0,"))
        waitFor { m.networkManager.activeUploads.get() == 0 }
        m.crashInfo.lastSectionId = "m2"
        aum.logCrash(Thread.currentThread(), IllegalStateException())
        aum.networkBecameAvailable()
        waitFor { sent("\"m2\"")?.contains("crash_report") == true }
    }

    @Test
    fun userIdAndSampling() {
        m.user.setUserInfo(UserInfo().apply { userid = "1001" })
        assertEquals(1001L, aum.getUserId())
        val settings = ConfigLoader.getSettings()
        val rate = settings.PerformanceUsageSample
        settings.PerformanceUsageSample = 0f
        aum.logPerformanceEvent(UsageEvent.EventAction.unwanted, "never")
        settings.PerformanceUsageSample = 1.5f
        aum.logPerformanceEvent(UsageEvent.EventAction.unwanted, "always")
        waitFor { sent("\"always\"") != null }
        assertEquals(null, sent("\"never\""))
        settings.PerformanceUsageSample = 0.5f
        assertEquals(Bucketing.isInRange(0, m.udid, 1000, 1, 500), aum.shouldSample())
        settings.PerformanceUsageSample = rate
    }
}
