package flipboard.toolbox

import flipboard.toolbox.rx.Subject
import rx.Observable

/** Foreground when the app's first activity starts, Background when its last one stops. */
object AppStateHelper {
    sealed class Event {
        object Foreground : Event()
        object Background : Event()
    }

    private val subject = Subject<Event?>()
    private var startedActivities = 0

    val events: Observable<Event?> = subject.observable

    internal fun activityStarted() {
        if (++startedActivities == 1) subject.onNext(Event.Foreground)
    }

    internal fun activityStopped() {
        if (startedActivities > 0 && --startedActivities == 0) subject.onNext(Event.Background)
    }
}
