package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/** A thread-safe event stream: values passed to [onNext] reach the subscribers of [observable]. */
open class Subject<T> {
    private val subject = SerializedSubject<T, T>(PublishSubject.create())

    val observable: Observable<T> = subject.asObservable()

    fun onNext(value: T) = subject.onNext(value)
}
