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
import flipboard.toolbox.usage.UsageEvent

/**
 * Signs the user in with a user name and password through FlapService.login. Returns RESULT_OK
 * once the server accepted the login and the signed-in user was set.
 */
class AccountLoginActivity : FlipboardActivity() {
    private lateinit var usernameField: EditText
    private lateinit var passwordField: EditText
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(this).apply {
            setText(if (intent.getBooleanExtra(EXTRA_CREATE_ACCOUNT, false)) R.string.create_account_prompt_title else R.string.sign_in_title)
        })
        usernameField = EditText(this).apply { setHint(R.string.username_hint); id = R.id.account_login_username }
        passwordField = EditText(this).apply { setHint(R.string.password_hint); id = R.id.account_login_password }
        errorView = TextView(this).apply { id = R.id.account_login_error }
        val signIn = Button(this).apply { setText(R.string.sign_in_button); id = R.id.account_login_button }
        root.addView(usernameField)
        root.addView(passwordField)
        root.addView(signIn)
        root.addView(errorView)
        setContentView(root)
        signIn.setOnClickListener { login() }
    }

    override fun getPageName(): String = "account_login"

    private fun login() {
        val manager = FlipboardManager.getInstance()
        errorView.text = ""
        manager.flapService.login(manager.getCurrentAccount(), usernameField.text.toString().trim(), passwordField.text.toString(), object : FlapService.AuthCallback() {
            override fun onSuccess(info: UserInfo) {
                runOnUiThread {
                    manager.user.setUserInfo(info.get())
                    UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra(EXTRA_NAV_FROM))
                            .set(UsageEvent.CommonEventData.success, 1)
                            .submit()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onFailure(errorCode: Int, errorSubCode: Int, responseData: String?) {
                runOnUiThread {
                    errorView.text = if (responseData.isNullOrEmpty()) getString(R.string.please_try_again_later) else responseData
                }
            }
        })
    }

    companion object {
        const val EXTRA_CREATE_ACCOUNT = "create_account"
        const val EXTRA_ONBOARDING = "onboarding"
        const val EXTRA_NAV_FROM = "nav_from"

        /** Opens the sign-in screen for a result with [requestCode]. */
        @JvmStatic
        fun start(activity: Activity, createAccount: Boolean, onboarding: Boolean, navFrom: String, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_CREATE_ACCOUNT, createAccount)
                    .putExtra(EXTRA_ONBOARDING, onboarding)
                    .putExtra(EXTRA_NAV_FROM, navFrom), requestCode)
        }
    }
}
