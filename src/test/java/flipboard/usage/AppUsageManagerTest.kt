/*
 * Checks how AppUsageManager counts launches, forms session ids, holds events while offline,
 * reports crashes and samples performance events. Uploads are observed as request bodies in the
 * server's usage store, looked up by marker text. Connectivity is faked through the shadow
 * ConnectivityManager followed by a connectivity broadcast. A custom application installs a crash
 * handler that records into the companion field, so the test can see the crash handed on. The
 * shared sample rate is put back at the end of the sampling test.
 */
package flipboard.usage

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import flipboard.app.FlipboardApplication
import flipboard.experiments.Bucketing
import flipboard.model.UserInfo
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.testing.LocalServerRule
import flipboard.testing.waitFor
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AppUsageManagerTest {
    @get:Rule
    val server = LocalServerRule()
    private val m get() = FlipboardManager.instance
    private val aum = AppUsageManager

    /**
     * Returns the body of the first upload containing the marker, or null when none was sent.
     */
    private fun sent(marker: String) = server.store.usage.firstOrNull { it.body.contains(marker) }?.body

    /**
     * Offline means no active network at all; the broadcast tells listeners to re-read the state.
     */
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
        // Expects two digits, three digits, then the new launch count mod 100 in two digits: count
        // 41 gives "-42", count 99 gives "-00".
        assertTrue(aum.getSessionId()!!.matches(Regex("\\d{2}-\\d{3}-%02d".format((count + 1) % 100))))
        online(false)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.nav_from, "m1").submit()
        // Gives a held upload time to go out; none is expected while offline.
        Thread.sleep(200)
        assertEquals(null, sent("m1"))
        online(true)
        // Going online releases the held event; quoting the marker matches it as a JSON string
        // value.
        waitFor { sent("\"m1\"") != null }
        // No one is signed in, so the user id is sent as 0.
        assertTrue(sent("\"m1\"")!!.contains("\"udid\":\"${m.udid}\",\"userid\":0,"))
    }

    /** Started by a platform with a crash handler of its own. */
    class PlatformApp : FlipboardApplication() {
        override fun onCreate() {
            // Installed before super.onCreate, so it is the handler already present while the
            // application sets up.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
            super.onCreate()
        }
    }

    @Test
    @Config(application = PlatformApp::class)
    fun anUncaughtExceptionIsReportedWithTheNextUploadAndHandedOn() {
        val crash = IllegalStateException()
        // The thread's name is the marker, and the crash report is expected to carry it.
        Thread({ throw crash }, "m2").apply { start(); join() }
        // The exception reached the platform's handler as well.
        assertSame(crash, handed)
        // Any submitted event triggers the upload that carries the crash report.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).submit()
        waitFor { sent("\"m2\"")?.contains("crash_report") == true }
    }

    @Test
    fun userIdAndSampling() {
        m.user.setUserInfo(UserInfo().apply { userid = "1001" })
        // The string userid comes back as a Long.
        assertEquals(1001L, aum.getUserId())
        val settings = ConfigLoader.getSettings()
        val rate = settings.PerformanceUsageSample
        // A rate of 0 never sends and a rate above 1 always does; "never" is checked only after
        // "always" has arrived, so an absence means it was skipped.
        settings.PerformanceUsageSample = 0f
        aum.logPerformanceEvent(UsageEvent.EventAction.unwanted, "never")
        settings.PerformanceUsageSample = 1.5f
        aum.logPerformanceEvent(UsageEvent.EventAction.unwanted, "always")
        waitFor { sent("\"always\"") != null }
        assertEquals(null, sent("\"never\""))
        settings.PerformanceUsageSample = 0.5f
        // At a fractional rate the decision matches bucketing on the device udid.
        assertEquals(Bucketing.isInRange(0, m.udid, 1000, 1, 500), aum.shouldSample())
        // The settings object is shared, so the original rate is put back.
        settings.PerformanceUsageSample = rate
    }

    companion object {
        /**
         * Written by the crash handler on the crashing thread and read by the test.
         */
        var handed: Throwable? = null
    }
}
