package flipboard.toolbox.rx

import rx.Observable
import rx.functions.Func1

/**
 * Turns an iterable into an observable of its elements, for flatMap.
 */
class IterableFlattener<T> : Func1<Iterable<T>, Observable<T>> {
    override fun call(iterable: Iterable<T>): Observable<T> = Observable.from(iterable)
}
