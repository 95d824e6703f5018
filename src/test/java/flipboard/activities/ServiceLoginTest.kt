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

/** Issues 12-13: the login and service settings screens, opened from SettingsActivity, against the local server. */
@RunWith(RobolectricTestRunner::class)
class ServiceLoginTest {
    @get:Rule
    val server = LocalServerRule()

    private fun <T : Activity> open(list: Int, name: String, type: Class<T>): T {
        val user = FlipboardManager.instance.user
        if (user.userInfo == null) {
            server.user("alice").services.first { it.service == "photoshare" }.connected = list == R.id.settings_accounts
            user.setUserInfo(UserInfo().apply { userid = "1001" })
            waitFor { !user.isSyncing && user.userInfo?.myServices != null }
        }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = settings.findViewById<ViewGroup>(list)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { text(it, R.id.settings_click_row_text) == name }.performClick()
        return Robolectric.buildActivity(type, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun login(name: String) = open(R.id.settings_add_accounts, name, ServiceLoginActivity::class.java)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun openedSection(a: Activity): String? {
        waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        return shadowOf(a).nextStartedActivity.getStringExtra("sid")
    }

    @Test
    fun webLoginAndBackRule() {
        val a = login("Photo Share")
        val intent = Intent(a, ServiceLoginActivity::class.java).putExtra("service", "photoshare").putExtra("extra_query_parameter_token", "t1")
        val b = Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()
        val bweb = b.findViewById<WebView>(R.id.web_view)
        assertTrue(shadowOf(bweb).lastLoadedUrl.let { "/v1/users/services/1001?" in it && "loginService=photoshare" in it && it.endsWith("&token=t1") })
        listOf("/a", "/b").forEach { shadowOf(bweb).pushEntryToHistory(it) }
        idleMain(500)
        b.onBackPressed()
        assertFalse(b.isFinishing || bweb.canGoBack())
        b.onBackPressed()
        assertTrue("a press within 400 ms leaves", b.isFinishing)

        val web = a.findViewById<WebView>(R.id.web_view)
        // The browser's part: the page's form posts the user's name and password, the answer redirects.
        val form = FormBody.Builder().add("loginService", "photoshare").add("username", "alice.snaps").add("password", "lens-7").build()
        val answer = OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(server.baseUrl + "/v1/users/servicesSubmit").post(form).build()).execute()
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, answer.header("Location"))
        assertEquals("photoshare/friends", openedSection(a))
    }

    /** Gives the web view a tablet's desktop-style user agent before the screen reads it. */
    class DesktopAgentLogin : ServiceLoginActivity() {
        override fun <T : View?> findViewById(id: Int): T = super.findViewById<T>(id)
                .also { (it as? WebView)?.settings?.userAgentString = "Chrome/120 Safari/537" }
    }

    @Test
    @Config(qualifiers = "large-port-hdpi")
    fun tabletLoginSizedInDpWithMobileAgent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DesktopAgentLogin::class.java).putExtra("service", "photoshare")
        val controller = Robolectric.buildActivity(DesktopAgentLogin::class.java, intent).setup()
        val web = { (controller.get().contentView as ViewGroup).getChildAt(0) as WebView }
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
        assertTrue(button.isEnabled)
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Wrong username or password" }
        a.findViewById<EditText>(R.id.password).setText("shelf-42")
        button.performClick()
        assertEquals("readlater/saved", openedSection(a))

        val g = login("YouTube")
        val signIn = shadowOf(g).peekNextStartedActivityForResult().intent
        shadowOf(g).receiveResult(signIn, Activity.RESULT_OK, signIn)
        assertEquals("youtube/subscriptions", openedSection(g))
    }

    @Test
    fun googleFailureAbortFacebookAndMissingExtras() {
        GoogleSignIn.accountEmail = "nobody@example.com"
        val g = login("Google")
        val signIn = shadowOf(g).peekNextStartedActivityForResult().intent
        shadowOf(g).receiveResult(signIn, Activity.RESULT_OK, signIn)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        GoogleSignIn.accountEmail = "alice@example.com"
        val aborted = login("Google")
        shadowOf(aborted).receiveResult(shadowOf(aborted).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null)
        assertTrue(aborted.isFinishing)

        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        val f = login("Facebook")
        idleMain()
        val fbLogin = shadowOf(f).peekNextStartedActivityForResult().intent
        shadowOf(f).receiveResult(fbLogin, Activity.RESULT_OK, fbLogin)
        assertEquals("facebook/feed", openedSection(f))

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
        assertEquals(a.getString(R.string.generic_login_err_msg), message(get(shadowOf(web).lastLoadedUrl + "&token=bad").header("Location")!!))
        assertEquals("Later", message("flipboard://yoyo?json=" + Uri.encode("{\"success\":false,\"displaymessage\":\"Later\"}")))
        val links = listOf("https://example.com/terms", "market://details?id=x", "mailto:help@example.com")
        listOf(Intent(Intent.ACTION_VIEW, Uri.parse(links[0])).addCategory(Intent.CATEGORY_BROWSABLE), Intent(Intent.ACTION_SENDTO, Uri.parse(links[2])))
                .forEach { shadowOf(a.packageManager).addResolveInfoForIntent(it, ResolveInfo()) }
        assertTrue(go("flipboard://openUrl?url=" + Uri.encode(links[0])) && go(links[1]) && !a.isFinishing && go(links[2]) && a.isFinishing)
        assertEquals(links.reversed(), List(3) { shadowOf(a).nextStartedActivity.dataString })

        val b = login("Photo Share")
        val page = get(shadowOf(b.findViewById<WebView>(R.id.web_view)).lastLoadedUrl).body()!!.string()
        shadowOf(b.findViewById<WebView>(R.id.web_view)).webViewClient.shouldOverrideUrlLoading(null, Regex("href=\"(flipboard://yoyo[^\"]+)").find(page)!!.groupValues[1])
        assertTrue("1103 closes", b.isFinishing)

        val c = login("Read Later")
        c.findViewById<View>(R.id.login_help).performClick()
        assertEquals(com.helpshift.support.Support.faqUrl, shadowOf(c).nextStartedActivity.dataString)
        shadowOf(c.getSystemService(PowerManager::class.java)).setIsScreenOn(false)
        c.onPause()
        assertTrue(c.isFinishing)
    }

    @Test
    fun serviceSettingsJobs() {
        val a = open(R.id.settings_accounts, "Photo Share", ServiceSettingsActivity::class.java)
        assertEquals("Photo Share", a.toolbar.title)
        val rows = a.findViewById<ViewGroup>(R.id.service_settings_items).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        assertEquals(listOf("Show photo captions", "Image quality"), rows.map { text(it, R.id.settings_click_row_text) })
        rows[0].findViewById<CheckBox>(R.id.settings_click_row_checkbox).performClick()
        assertFalse(Photoshare.showCaptions)
        rows[1].performClick()
        idleMain()
        val picker = (a.supportFragmentManager.findFragmentByTag("settingsPicker") as EnumPickerDialogFragment).dialog as AlertDialog
        picker.listView.performItemClick(picker.listView, 0, 0)
        assertEquals("Low (saves data)", text(rows[1], R.id.settings_click_row_text_value))
        Photoshare.showCaptions = true
        Photoshare.imageQuality = Photoshare.ImageQuality.HIGH
        val again = open(R.id.settings_accounts, "Photo Share", ServiceSettingsActivity::class.java)
        assertEquals(Photoshare.ImageQuality.LOW, Photoshare.imageQuality)
        assertEquals("label: photoshare_x", again.lookupLabel("x"))

        again.findViewById<View>(R.id.service_settings_sign_out).performClick()
        idleMain()
        val confirm = again.supportFragmentManager.findFragmentByTag("sign_out") as ConfirmDialog
        confirm.listener.onConfirm(confirm)
        assertTrue(again.isFinishing)
        waitFor { !server.user("alice").services.first { it.service == "photoshare" }.connected }
        Photoshare.showCaptions = true
        Photoshare.imageQuality = Photoshare.ImageQuality.HIGH
    }
}
