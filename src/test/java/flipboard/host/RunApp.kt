/*
 * Order matters: the base URL is committed before the login screen is built, so every request goes
 * to the local server. Sign-in must finish before LaunchActivity is built, because that activity's
 * next started intent is what starts HomeCarouselActivity. Port, user name and password come from
 * the "port", "user" and "password" system properties, with 0, "alice" and "garden-path" when
 * unset.
 */
package flipboard.host

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.server.LocalServer
import flipboard.service.FlipboardManager
import flipboard.testing.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start (README): starts the local server from stubs/, points the app at it, signs in the
 * server's default user on the app's login screen, launches LaunchActivity and prints the texts the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun startShowsTheDefaultUsersSections() {
        // Integer.getInteger returns 0 when the "port" property is unset.
        val server = LocalServer.start(Integer.getInteger("port", 0))
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the login activity built next reads the new URL.
        app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().putString("server_baseurl", server.baseUrl()).commit()
        val login = buildActivity(AccountLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.account_login_username).setText(System.getProperty("user", "alice"))
        login.findViewById<EditText>(R.id.account_login_password).setText(System.getProperty("password", "garden-path"))
        login.findViewById<View>(R.id.account_login_button).performClick()
        // Waits for both the login screen to finish and the user to be set up.
        waitFor(what = "sign-in") { login.isFinishing && FlipboardManager.instance.user.isSetUp }
        val launch = buildActivity(LaunchActivity::class.java).setup().get()
        val home = buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        // The first entry of user.sections is left out; the pager must then hold more pages than
        // the rest.
        val sections = FlipboardManager.instance.user.sections.drop(1).map { it.title }
        waitFor(what = "the sections") { home.homeCarouselPagerAdapter.count > sections.size }
        // More than three visible texts means the first page has drawn.
        waitFor(what = "the first page") { texts(home.window.decorView).size > 3 }
        println("First screen of ${home.javaClass.simpleName} (server ${server.baseUrl()}):")
        texts(home.window.decorView).forEach { println("  $it") }
        println("Sections: ${sections.joinToString(" | ")}")
        assertTrue(sections.isNotEmpty())
        server.stop()
    }

    /**
     * A view that is not shown hides its whole subtree; blank texts are skipped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
