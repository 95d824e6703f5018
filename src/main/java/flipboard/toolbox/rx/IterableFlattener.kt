/*
 * Maps an iterable to an Observable that emits its elements in iteration order, then completes.
 */
package flipboard.toolbox.rx

import rx.Observable
import rx.functions.Func1

class IterableFlattener<T> : Func1<Iterable<T>, Observable<T>> {
    override fun call(iterable: Iterable<T>): Observable<T> = Observable.from(iterable)
}
