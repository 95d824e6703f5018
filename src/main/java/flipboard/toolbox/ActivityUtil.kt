/*
 * Static helpers around an Activity or Context: the soft keyboard, installed packages, intent
 * resolution, activity liveness and the default user agent.
 */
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
    private fun imm(activity: Activity) = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) {
        // A null activity returns at once. With nothing focused, the window's decor view supplies
        // the token.
        val view = activity?.currentFocus ?: activity?.window?.decorView ?: return
        // activity is non-null here, since view could only have been found through it.
        imm(activity!!).hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(activity: Activity, view: View, flags: Int) {
        imm(activity).showSoftInput(view, flags)
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            // getPackageInfo throws NameNotFoundException for a package that is absent, and that
            // case maps to false.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent) = context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    @JvmStatic
    fun callRunnableIfActivityIsActive(runnable: Runnable, activity: Activity) {
        // The runnable is dropped, not queued, once the activity is finishing or destroyed.
        if (!activity.isFinishing && !activity.isDestroyed) runnable.run()
    }

    /** The web view's user agent; second is true when the system http agent stands in for it. */
    @JvmStatic
    fun getDefaultUserAgent(context: Context): Pair<String?, Boolean> =
        try {
            Pair(WebSettings.getDefaultUserAgent(context), false)
        } catch (e: Exception) {
            // Any exception selects this fallback. The property may be null, hence the String?
            // type.
            Pair(System.getProperty("http.agent"), true)
        }
}
