package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Pair
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings

object ActivityUtil {
    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) {
        if (activity == null) return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(activity: Activity, view: View, flags: Int) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, flags)
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    /** Runs the runnable only while the activity is neither finishing nor destroyed. */
    @JvmStatic
    fun callRunnableIfActivityIsActive(runnable: Runnable, activity: Activity) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            runnable.run()
        }
    }

    /**
     * The web view's default user agent; second is true when it could not be read and the
     * system's http agent stands in for it (first may then be null).
     */
    @JvmStatic
    fun getDefaultUserAgent(context: Context): Pair<String?, Boolean> =
        try {
            Pair(WebSettings.getDefaultUserAgent(context), false)
        } catch (e: Exception) {
            Pair(System.getProperty("http.agent"), true)
        }
}
