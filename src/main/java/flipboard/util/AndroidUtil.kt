/*
 * findActivity walks a view's context through ContextWrapper base contexts until it meets an
 * Activity, returning null once the chain ends; bindToView delegates to ViewObservables.
 */
package flipboard.util

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import rx.Observable

object AndroidUtil {
    @JvmStatic
    fun findActivity(view: View): Activity? {
        var context = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    @JvmStatic
    fun <T> bindToView(observable: Observable<T>, view: View) = ViewObservables.bindToView(observable, view)
}
