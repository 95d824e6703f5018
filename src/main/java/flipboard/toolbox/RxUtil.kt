package flipboard.toolbox

import android.content.Intent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object RxUtil {
    /** Works on the io scheduler, delivers on the main thread. */
    @JvmStatic
    fun <T> main(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> background(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.computation())
}

fun <T> Observable<T>.observeOnMain() = RxUtil.observeOnMain(this)

fun <T> Observable<T>.subscribeOnIo() = RxUtil.subscribeOnIo(this)

/** Null instead of an exception when the extras cannot be read. */
fun Intent.getStringExtraSafe(name: String): String? =
    try {
        getStringExtra(name)
    } catch (e: RuntimeException) {
        null
    }
