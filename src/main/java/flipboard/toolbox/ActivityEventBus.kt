package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.toolbox.rx.Subject
import rx.Observable

/**
 * Posts the lifecycle of every activity of the app. [install] is called by the Application when it is created.
 */
object ActivityEventBus {
    sealed class Event(val activity: Activity) {
        class Created(activity: Activity) : Event(activity)
        class Started(activity: Activity) : Event(activity)
        class Resumed(activity: Activity) : Event(activity)
        class Paused(activity: Activity) : Event(activity)
        class Stopped(activity: Activity) : Event(activity)
        class Destroyed(activity: Activity) : Event(activity)
    }

    private val subject = Subject<Event>()

    fun events(): Observable<Event> = subject.observable

    @JvmStatic
    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = subject.onNext(Event.Created(activity))
            override fun onActivityStarted(activity: Activity) {
                AppStateHelper.activityStarted()
                subject.onNext(Event.Started(activity))
            }
            override fun onActivityResumed(activity: Activity) = subject.onNext(Event.Resumed(activity))
            override fun onActivityPaused(activity: Activity) = subject.onNext(Event.Paused(activity))
            override fun onActivityStopped(activity: Activity) {
                AppStateHelper.activityStopped()
                subject.onNext(Event.Stopped(activity))
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) = subject.onNext(Event.Destroyed(activity))
        })
    }
}
