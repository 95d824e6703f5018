/*
 * Ties streams to lifetimes: bindToView completes when the view is detached (via RxBinding),
 * bindLifecycle when the activity is destroyed.
 */
package flipboard.util

import android.app.Activity
import android.view.View
import com.jakewharton.rxbinding.view.RxView
import rx.Observable

object ViewObservables {
    /** Ends the stream when the view is detached. */
    @JvmStatic
    fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.takeUntil(RxView.detaches(view))

    @JvmStatic
    fun <T> bindLifecycle(observable: Observable<T>, activity: Activity) = RxUtil.bindToActivity(observable, activity)
}
