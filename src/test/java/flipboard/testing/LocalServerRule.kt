package flipboard.testing

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import flipboard.activities.AccountLoginActivity
import flipboard.app.R
import flipboard.server.LocalServer
import flipboard.server.Store
import flipboard.service.FlipboardManager
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the local server (stubs/) on a free port before each test, with a fresh store from
 * stubs/seed.json, points the Robolectric app's "server_baseurl" setting at it, and stops it after.
 *
 *     @get:Rule val server = LocalServerRule()
 */
class LocalServerRule : ExternalResource() {

    lateinit var server: LocalServer

    val store: Store
        get() = server.store

    val baseUrl: String
        get() = server.baseUrl()

    override fun before() {
        server = LocalServer.start(0)
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
                .edit().putString("server_baseurl", server.baseUrl()).commit()
    }

    override fun after() {
        server.stop()
    }

    /** A seed user by user name. */
    fun user(username: String): Store.User = store.userByName(username)!!

    /** Signs a user of the store in on the app's login screen and waits until their state is read. */
    fun signIn(username: String) {
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.account_login_username).setText(username)
        login.findViewById<EditText>(R.id.account_login_password).setText(user(username).password)
        login.findViewById<View>(R.id.account_login_button).performClick()
        waitFor(what = "sign-in of $username") { login.isFinishing && FlipboardManager.instance.user.isSetUp }
    }
}

/** Runs what is due on the main looper (Robolectric PAUSED looper mode), moving its clock on by [millis]. */
fun idleMain(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/**
 * Waits until [condition] holds, idling the main looper meanwhile (its clock keeps pace with the
 * wait); RxJava io threads run for real. Fails after [timeoutMillis].
 */
fun waitFor(timeoutMillis: Long = 10_000, what: String = "the condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        idleMain()
        // A read of the store while the server changes it is looked at again.
        if (try { condition() } catch (e: ConcurrentModificationException) { false }) {
            return
        }
        if (System.currentTimeMillis() > end) {
            throw AssertionError("Timed out waiting for $what")
        }
        Thread.sleep(10)
        idleMain(10)
    }
}
