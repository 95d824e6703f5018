/*
 * Builds a sign-in form in code (user name, password, button and an error line, stacked
 * vertically) and, on tap, hands the current account, the user name and the password to the flap
 * service's login. On success it stores the returned user info on the manager's user and closes
 * with RESULT_OK. On failure it shows the server's response text under the button.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlapService
import flipboard.service.FlipboardManager

/** Signs in with user name and password (FlapService.login); RESULT_OK once signed in. */
class AccountLoginActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val username = EditText(this).apply { id = R.id.account_login_username; setHint(R.string.username_hint) }
        val password = EditText(this).apply { id = R.id.account_login_password; setHint(R.string.password_hint) }
        val error = TextView(this)
        val signIn = Button(this).apply { id = R.id.account_login_button; setText(R.string.home_header_profile) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(username)
            addView(password)
            addView(signIn)
            addView(error)
        })
        signIn.setOnClickListener {
            val manager = FlipboardManager.getInstance()
            // Only the user name is trimmed; the password is sent as typed, so any leading or
            // trailing spaces in it are kept.
            manager.flapService.login(manager.getCurrentAccount(), username.text.toString().trim(), password.text.toString(), object : FlapService.AuthCallback() {
                // Both branches post their work through runOnUiThread, so views and finish are
                // touched on the UI thread whichever thread delivers the callback.
                override fun onSuccess(info: UserInfo) = runOnUiThread {
                    manager.user.setUserInfo(info.get())
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                // A null responseData clears the error line instead of showing a message.
                override fun onFailure(errorCode: Int, errorSubCode: Int, responseData: String?) = runOnUiThread { error.text = responseData }
            })
        }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, createAccount: Boolean, onboarding: Boolean, navFrom: String, requestCode: Int) {
            // The caller receives the outcome in onActivityResult under requestCode; RESULT_OK
            // means the user is signed in.
            activity.startActivityForResult(Intent(activity, AccountLoginActivity::class.java)
                    .putExtra("create_account", createAccount).putExtra("onboarding", onboarding).putExtra("nav_from", navFrom), requestCode)
        }
    }
}
