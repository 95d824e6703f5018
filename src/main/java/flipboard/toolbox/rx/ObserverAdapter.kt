package flipboard.toolbox.rx

import flipboard.util.Log2
import rx.Subscriber

/** A no-op subscriber that logs errors instead of throwing them. */
open class ObserverAdapter<T> : Subscriber<T>() {
    override fun onNext(t: T) {}

    override fun onCompleted() {}

    override fun onError(e: Throwable) {
        Log2.logger.warn("unhandled error: %s", e)
    }
}
