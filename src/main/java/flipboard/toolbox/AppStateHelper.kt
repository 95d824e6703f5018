package flipboard.toolbox

import flipboard.toolbox.rx.Subject
import rx.Observable

/**
 * Tells when the app comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops). Fed by [ActivityEventBus].
 */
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
