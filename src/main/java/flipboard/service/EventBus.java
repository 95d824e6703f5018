/*
 * Sends events only to observers subscribed at the time they are posted; earlier events are not
 * replayed.
 */
package flipboard.service;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/** Posts events to whoever observes at that moment. */
public class EventBus<T> {
    /**
     * Serialized, so several threads may post at once.
     */
    private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

    public void post(T event) {
        subject.onNext(event);
    }

    public Observable<T> events() {
        return subject.asObservable();
    }

    /**
     * Subclasses may override this to merge in other sources.
     */
    public Observable<T> observe() {
        return events();
    }
}
