package flipboard.toolbox

import android.content.Intent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Scheduler helpers for observables.
 */
object RxUtil {
    /** Runs the work on the io scheduler and delivers the results on the main thread. */
    @JvmStatic
    fun <T> main(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    /** Runs the work on the computation scheduler. */
    @JvmStatic
    fun <T> background(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.computation())
}

fun <T> Observable<T>.observeOnMain(): Observable<T> = RxUtil.observeOnMain(this)

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = RxUtil.subscribeOnIo(this)

/**
 * Returns null instead of throwing when the intent's extras cannot be read.
 */
fun Intent.getStringExtraSafe(name: String): String? =
    try {
        getStringExtra(name)
    } catch (e: RuntimeException) {
        null
    }
