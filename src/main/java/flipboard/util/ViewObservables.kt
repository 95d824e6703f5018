package flipboard.util

import android.app.Activity
import android.view.View
import com.jakewharton.rxbinding.view.RxView
import rx.Observable

object ViewObservables {
    /** Ends the stream when the view is detached from its window. */
    @JvmStatic
    fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.takeUntil(RxView.detaches(view))

    /** Ends the stream when the activity is destroyed. */
    @JvmStatic
    fun <T> bindLifecycle(observable: Observable<T>, activity: Activity): Observable<T> = RxUtil.bindToActivity(observable, activity)
}
