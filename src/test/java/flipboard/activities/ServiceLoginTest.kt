/*
 * Drives the service login and service settings screens through SettingsActivity against the local
 * test server, in the way a user and a browser would. Each test starts with open or login. These
 * sign the requested user in once, tap a settings row by its label, and build whatever activity
 * that row started. Browser steps are done by fetching the web view's last loaded URL with an
 * OkHttp client that does not follow redirects. The test then hands the Location header to the web
 * view client's shouldOverrideUrlLoading. Server-side state (server.user, server.store) is changed
 * before a screen is opened and read back after the screen finishes.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.settings.Photoshare
import flipboard.testing.LocalServerRule
import flipboard.testing.idleMain
import flipboard.testing.waitFor
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Issues 12-13, 21: the login and service settings screens, opened from SettingsActivity, against the local server. */
@RunWith(RobolectricTestRunner::class)
class ServiceLoginTest {
    @get:Rule
    val server = LocalServerRule()

    /** Signs in the user uid (alice by default) on the first call, then opens the named row of the settings screen's list. */
    private fun <T : Activity> open(list: Int, name: String, type: Class<T>, uid: String = "1001"): T {
        // The user object is shared across calls, so the sign-in and sync are redone only when the
        // requested uid differs from the current one.
        val user = FlipboardManager.instance.user
        if (user.uid != uid) {
            // This decides which settings list shows the web-login service row. Connected on the
            // server puts it under the accounts list; disconnected puts it under add-an-account.
            // It always changes the same server-side user, whatever uid is being signed in.
            server.user("alice").services.first { it.service == "photoshare" }.connected = list == R.id.settings_accounts
            user.setUserInfo(UserInfo().apply { userid = uid })
            // SettingsActivity builds its rows from myServices, so the wait must finish before the
            // screen is built, or the row lookup below finds nothing.
            waitFor { !user.isSyncing && user.userInfo?.myServices != null }
        }
        // A fresh SettingsActivity on each call, so rows reflect the server state as it stands
        // now.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Throws NoSuchElementException if no row carries exactly that label.
        rows(settings, list).first { text(it, R.id.settings_click_row_text) == name }.performClick()
        // The target screen is built from the intent the settings row started, so it gets the same
        // extras the real tap would pass.
        return Robolectric.buildActivity(type, shadowOf(settings).nextStartedActivity).setup().get()
    }

    /**
     * Add-an-account rows always lead to ServiceLoginActivity.
     */
    private fun login(name: String, uid: String = "1001") = open(R.id.settings_add_accounts, name, ServiceLoginActivity::class.java, uid)
    /**
     * Returns the list's direct children in order, one per settings row.
     */
    private fun rows(a: Activity, list: Int) = a.findViewById<ViewGroup>(list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Null when the server user has no entry for that service at all, as distinct from one that is
     * present but not connected.
     */
    private fun account(username: String, service: String) = server.user(username).services.firstOrNull { it.service == service }
    private fun installPlayServices() = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    /**
     * Redirects are not followed so each test can read the Location header itself and pass it to
     * the web view client, as the real web view would.
     */
    private val http = OkHttpClient.Builder().followRedirects(false).build()
    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()
    private fun loaded(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
    /**
     * Returns true when the screen's client takes the URL over instead of letting the web view
     * load it.
     */
    private fun go(a: Activity, url: String?) = a.findViewById<WebView>(R.id.web_view).let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, url) }

    /** The browser's part: fills in the login page's form with its hidden fields, posts it, and the web view meets the redirect. */
    private fun signInOnPage(a: Activity, username: String, password: String): Boolean {
        val form = FormBody.Builder().add("username", username).add("password", password)
        // Every name/value attribute pair in the page is copied into the form, so hidden fields go
        // back with the credentials.
        Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(get(loaded(a)).body()!!.string()).forEach { form.add(it.groupValues[1], it.groupValues[2]) }
        // The post's redirect target is what the login page would navigate to, and the client
        // decides whether to handle it.
        return go(a, http.newCall(Request.Builder().url(server.baseUrl + "/v1/users/servicesSubmit").post(form.build()).build()).execute().header("Location"))
    }
    /**
     * Requires that the screen finished with RESULT_OK and started a follow-up activity. The
     * section id is read from that activity's "sid" extra.
     */
    private fun openedSection(a: Activity): String? {
        waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        return shadowOf(a).nextStartedActivity.getStringExtra("sid")
    }

    @Test
    fun webLoginAndBackRule() {
        val a = login("Photo Share")
        // The token extra is expected to end up as the last query parameter of the login page URL.
        val intent = Intent(a, ServiceLoginActivity::class.java).putExtra("service", "photoshare").putExtra("extra_query_parameter_token", "t1")
        val b = Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()
        val bweb = b.findViewById<WebView>(R.id.web_view)
        assertTrue(shadowOf(bweb).lastLoadedUrl.let { "/v1/users/services/1001?" in it && "loginService=photoshare" in it && it.endsWith("&token=t1") })
        // Two pushed history entries let the first back press be taken by the web view rather than
        // the screen.
        listOf("/a", "/b").forEach { shadowOf(bweb).pushEntryToHistory(it) }
        // Idling past the 400 ms window named below keeps the first press from being ignored.
        idleMain(500)
        b.onBackPressed()
        assertFalse(b.isFinishing || bweb.canGoBack())
        b.onBackPressed()
        assertFalse("a press within 400 ms is ignored", b.isFinishing)

        // Login finishes on the first screen, a, not on b. The second screen only checks URL
        // building and back handling.
        signInOnPage(a, "alice.snaps", "lens-7")
        assertEquals("photoshare/friends", openedSection(a))
    }

    /** Gives the web view a tablet's desktop-style user agent before the screen reads it. */
    class DesktopAgentLogin : ServiceLoginActivity() {
        /**
         * Each lookup of the web view overwrites its agent. This puts the desktop string in place
         * before the screen reads and rewrites it.
         */
        override fun <T : View?> findViewById(id: Int): T = super.findViewById<T>(id)
                .also { (it as? WebView)?.settings?.userAgentString = "Chrome/120 Safari/537" }
    }

    @Test
    @Config(qualifiers = "large-port-hdpi")
    fun tabletLoginSizedInDpWithMobileAgent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DesktopAgentLogin::class.java).putExtra("service", "photoshare")
        val controller = Robolectric.buildActivity(DesktopAgentLogin::class.java, intent).setup()
        // The lambda looks the view up again after the configuration change rather than keeping a
        // reference from before it.
        val web = { (controller.get().contentView as ViewGroup).getChildAt(0) as WebView }
        // The screen is expected to insert "Mobile " before "Safari" in whatever agent it finds.
        assertEquals("Chrome/120 Mobile Safari/537", web().settings.userAgentString)
        assertEquals(listOf(810, 1080), web().layoutParams.let { listOf(it.width, it.height) })
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        assertEquals(listOf(1080, 810), web().layoutParams.let { listOf(it.width, it.height) })
    }

    @Test
    fun nativeAndGoogleLogin() {
        val a = login("Read Later")
        val button = a.findViewById<View>(R.id.login_button)
        a.findViewById<EditText>(R.id.username).setText("alice@example.com")
        a.findViewById<EditText>(R.id.password).setText("nope")
        // The button must already be enabled once both fields hold text.
        assertTrue(button.isEnabled)
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Wrong username or password" }
        a.findViewById<EditText>(R.id.password).setText("shelf-42")
        button.performClick()
        assertEquals("readlater/saved", openedSection(a))

        // With the Play Services package present, the Google-based row starts a sign-in activity
        // for result instead of a web page.
        installPlayServices()
        val g = login("YouTube")
        val signIn = shadowOf(g).peekNextStartedActivityForResult().intent
        // The started intent is fed back as its own result data, which stands in for the sign-in
        // result here.
        shadowOf(g).receiveResult(signIn, Activity.RESULT_OK, signIn)
        assertEquals("youtube/subscriptions", openedSection(g))
    }

    @Test
    fun googleFailureAbortFacebookAndMissingExtras() {
        installPlayServices()
        // In maintenance mode the server fails the sign-in, and the screen is expected to show an
        // alert dialog rather than finish.
        server.store.maintenance = true
        val g = login("Google")
        val signIn = shadowOf(g).peekNextStartedActivityForResult().intent
        shadowOf(g).receiveResult(signIn, Activity.RESULT_OK, signIn)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        server.store.maintenance = false
        val aborted = login("Google")
        // A cancelled sign-in with no data is expected to close the screen.
        shadowOf(aborted).receiveResult(shadowOf(aborted).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null)
        assertTrue(aborted.isFinishing)

        // Installing that package makes the login go through its native app instead of the web
        // page.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        val f = login("Facebook")
        // The for-result launch is queued on the main looper, so it has to run before it can be
        // peeked.
        idleMain()
        val fbLogin = shadowOf(f).peekNextStartedActivityForResult().intent
        shadowOf(f).receiveResult(fbLogin, Activity.RESULT_OK, fbLogin)
        assertEquals("facebook/feed", openedSection(f))

        // An unknown service name or a missing set of extras makes either screen finish during
        // setup.
        assertTrue(Robolectric.buildActivity(ServiceLoginActivity::class.java, Intent().putExtra("service", "nosuch")).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(ServiceSettingsActivity::class.java, Intent()).setup().get().isFinishing)
    }

    @Test
    fun webFailuresLinksHelpAndScreenOff() {
        val a = login("Photo Share")
        val web = a.findViewById<WebView>(R.id.web_view)
        val go = { url: String -> shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url) }
        val get = { url: String -> OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url).build()).execute() }
        val message = { url: String -> go(url); idleMain(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() }
        // A bad token makes the server redirect to a failure URL, and the screen shows the generic
        // error text.
        assertEquals(a.getString(R.string.generic_login_err_msg), message(get(shadowOf(web).lastLoadedUrl + "&token=bad").header("Location")!!))
        // A yoyo URL with success false shows the server's displaymessage in the dialog.
        assertEquals("Later", message("flipboard://yoyo?json=" + Uri.encode("{\"success\":false,\"displaymessage\":\"Later\"}")))
        val links = listOf("https://example.com/terms", "market://details?id=x", "mailto:help@example.com")
        // Each link gets a resolve entry so the package manager reports an app that can open it.
        listOf(Intent(Intent.ACTION_VIEW, Uri.parse(links[0])).addCategory(Intent.CATEGORY_BROWSABLE), Intent(Intent.ACTION_VIEW, Uri.parse(links[1])).addCategory(Intent.CATEGORY_BROWSABLE), Intent(Intent.ACTION_SENDTO, Uri.parse(links[2])))
                .forEach { shadowOf(a.packageManager).addResolveInfoForIntent(it, ResolveInfo()) }
        // All three links are taken over, but only the mailto link closes the screen. The
        // isFinishing checks pin down which call does it.
        assertTrue(go("flipboard://openUrl?url=" + Uri.encode(links[0])) && go(links[1]) && !a.isFinishing && go(links[2]) && a.isFinishing)
        // Started intents come back newest first, hence the reversed list.
        assertEquals(links.reversed(), List(3) { shadowOf(a).nextStartedActivity.dataString })
        // A store link on a device without a store app is dropped.
        shadowOf(a.application).checkActivities(true)
        // The link with no resolve entry is still taken over, so the web view does not load it
        // either.
        assertTrue(go("market://details?id=y"))
        assertNull(shadowOf(a).nextStartedActivity)
        shadowOf(a.application).checkActivities(false)

        val b = login("Photo Share")
        val page = get(shadowOf(b.findViewById<WebView>(R.id.web_view)).lastLoadedUrl).body()!!.string()
        // The yoyo link is read from the served page itself, and the client is given a null view.
        shadowOf(b.findViewById<WebView>(R.id.web_view)).webViewClient.shouldOverrideUrlLoading(null, Regex("href=\"(flipboard://yoyo[^\"]+)").find(page)!!.groupValues[1])
        assertTrue("1103 closes", b.isFinishing)

        val c = login("Read Later")
        c.findViewById<View>(R.id.login_help).performClick()
        // The help control opens the FAQ URL in a view intent.
        assertEquals(com.helpshift.support.Support.faqUrl, shadowOf(c).nextStartedActivity.dataString)
        // With the screen reported off, pausing is expected to finish the login screen.
        shadowOf(c.getSystemService(PowerManager::class.java)).setIsScreenOn(false)
        c.onPause()
        assertTrue(c.isFinishing)
    }

    @Test
    fun serviceSettingsJobs() {
        val a = open(R.id.settings_accounts, "Photo Share", ServiceSettingsActivity::class.java)
        assertEquals("Photo Share", a.toolbar.title)
        val rows = rows(a, R.id.service_settings_items)
        // The service's settings rows are expected in this order with these labels.
        assertEquals(listOf("Show photo captions", "Image quality"), rows.map { text(it, R.id.settings_click_row_text) })
        // Tapping the checkbox flips the caption setting. The test assumes it was on beforehand.
        rows[0].findViewById<CheckBox>(R.id.settings_click_row_checkbox).performClick()
        assertFalse(Photoshare.showCaptions)
        rows[1].performClick()
        idleMain()
        // The picker is a dialog fragment shown under a fixed tag, and its list offers the image
        // quality choices.
        val picker = (a.supportFragmentManager.findFragmentByTag("settingsPicker") as EnumPickerDialogFragment).dialog as AlertDialog
        // Item 0 is the lowest quality, and the row's value text updates to match.
        picker.listView.performItemClick(picker.listView, 0, 0)
        assertEquals("Low (saves data)", text(rows[1], R.id.settings_click_row_text_value))
        // Setting these in memory before reopening checks that the screen brings back the LOW
        // choice the picker saved.
        Photoshare.showCaptions = true
        Photoshare.imageQuality = Photoshare.ImageQuality.HIGH
        val again = open(R.id.settings_accounts, "Photo Share", ServiceSettingsActivity::class.java)
        assertEquals(Photoshare.ImageQuality.LOW, Photoshare.imageQuality)
        assertEquals("label: photoshare_x", again.lookupLabel("x"))
        // Captions on and HIGH quality are restored here so later tests start from them.
        Photoshare.showCaptions = true
        Photoshare.imageQuality = Photoshare.ImageQuality.HIGH
    }

    @Test
    fun signOutListsTheServiceUnderAddAnAccountAtOnce() {
        val a = open(R.id.settings_accounts, "Photo Share", ServiceSettingsActivity::class.java)
        a.findViewById<View>(R.id.service_settings_sign_out).performClick()
        idleMain()
        val confirm = a.supportFragmentManager.findFragmentByTag("sign_out") as ConfirmDialog
        // Calling the listener directly is the same as confirming in the dialog.
        confirm.listener.onConfirm(confirm)
        assertTrue(a.isFinishing)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val names = { list: Int -> rows(settings, list).map { text(it, R.id.settings_click_row_text) } }
        // The row moves lists as soon as sign-out is confirmed, before the server reports the
        // service disconnected.
        assertTrue("Photo Share" in names(R.id.settings_add_accounts) && "Photo Share" !in names(R.id.settings_accounts))
        // The server-side disconnect is only awaited here, after the lists have been checked.
        waitFor { !account("alice", "photoshare")!!.connected }
    }

    @Test
    fun loginWithoutASectionOfTheServiceFinishesWithoutOpening() {
        // With the service gone from the catalog there is no section to open after login.
        server.store.catalog.removeIf { it.service == "photoshare" }
        val a = login("Photo Share")
        signInOnPage(a, "alice.snaps", "lens-7")
        waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The screen still returns RESULT_OK and the account is linked, but no follow-up activity
        // starts.
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(account("alice", "photoshare")!!.connected)
    }

    /** Carol signs in with alice's Photo Share name, a Google account of bob's, and a login page token of nobody's. */
    @Test
    fun outsideAccountsLinkToTheSignedInUser() {
        // User 1003 signs in with credentials that belong to another server user.
        val p = login("Photo Share", "1003")
        signInOnPage(p, "alice.snaps", "lens-7")
        waitFor { p.isFinishing }
        // The page token names an account that no server user has.
        val token = Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity::class.java).putExtra("service", "youtube")
                .putExtra("extra_query_parameter_token", "signin:google:dave@example.com")
        val y = Robolectric.buildActivity(ServiceLoginActivity::class.java, token).setup().get()
        // The login page's redirect alone completes this login, and the screen finishes without
        // any form post.
        go(y, get(loaded(y)).header("Location"))
        waitFor { y.isFinishing }
        installPlayServices()
        // The signed-in Google account is switched for this one sign-in and switched back right
        // after, so other tests see the usual address.
        GoogleSignIn.accountEmail = "bob@example.com"
        val g = login("Google", "1003")
        val signIn = shadowOf(g).peekNextStartedActivityForResult().intent
        shadowOf(g).receiveResult(signIn, Activity.RESULT_OK, signIn)
        GoogleSignIn.accountEmail = "alice@example.com"
        waitFor { g.isFinishing }
        // All three outside accounts end up linked to user 1003 and not to the users that own the
        // credentials.
        assertEquals(setOf("googleplus", "photoshare", "youtube"), server.user("carol").services.filter { it.connected }.map { it.service }.toSet())
        assertFalse(account("alice", "photoshare")!!.connected)
        assertNull(account("bob", "googleplus"))
    }

    @Test
    fun nytimesLoginFromAddAnAccountLinksWhatNytSNames() {
        val a = login("New York Times", "1003")
        // The callback is called directly, with no login cookie, so the server's redirect is
        // expected to carry a failure payload.
        val noCookie = FlipboardManager.instance.flapService.buildApiUrl("/v1/users/nytimesCallback", FlipboardManager.instance.user, "url", server.baseUrl + "/nytimes/success.html")
        assertTrue(Uri.decode(get(noCookie).header("Location")).contains("\"success\":false"))
        // Without a query the success page is not taken over and loads as a normal page.
        assertFalse("a success page without a query is loaded as it is", go(a, server.baseUrl + "/nytimes/success.html"))
        assertTrue("the success page goes on to nytimesCallback", signInOnPage(a, "carol.reads", "ink-9"))
        // The callback page's redirect is what completes the link and finishes the screen.
        go(a, get(loaded(a)).header("Location"))
        waitFor { a.isFinishing }
        assertTrue(account("carol", "nytimes")!!.connected)
    }

    @Test
    fun googleLoginUsesTheWebPageWithoutPlayServices() {
        // Without Play Services the Google-based row falls back to the web login page.
        val web = login("Google", "1003")
        assertTrue("loginService=googleplus" in loaded(web))
        installPlayServices()
        // Once the package is installed, a second login for the same row starts the platform
        // sign-in action instead.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(login("Google", "1003")).nextStartedActivity.action)
        signInOnPage(web, "carol@example.com", "compass-3")
        assertEquals("googleplus/stream", openedSection(web))
        assertTrue(account("carol", "googleplus")!!.connected)
    }
}
