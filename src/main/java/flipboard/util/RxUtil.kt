package flipboard.util

import android.app.Activity
import flipboard.toolbox.ActivityEventBus
import rx.Observable

object RxUtil {
    /** Ends the stream when the activity is destroyed. */
    @JvmStatic
    fun <T> bindToActivity(observable: Observable<T>, activity: Activity): Observable<T> =
        observable.takeUntil(ActivityEventBus.events().filter { it is ActivityEventBus.Event.Destroyed && it.activity === activity })
}
