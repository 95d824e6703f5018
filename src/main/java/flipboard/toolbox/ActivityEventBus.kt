/*
 * Bridges the Application's activity lifecycle callbacks. Resumes and destroys become events for
 * subscribers of events(), while starts and stops only adjust AppStateHelper's count. Nothing is
 * posted until install has registered the callbacks.
 */
package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.toolbox.rx.Subject
import rx.Observable

/** Posts activity lifecycle events; [install] is called by the Application. */
object ActivityEventBus {
    sealed class Event(val activity: Activity) {
        class Resumed(activity: Activity) : Event(activity)
        class Destroyed(activity: Activity) : Event(activity)
    }

    private val subject = Subject<Event>()

    fun events(): Observable<Event> = subject.observable

    @JvmStatic
    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            // Each start and stop feeds AppStateHelper's counter, which reports Foreground at the
            // first start and Background at the last stop.
            override fun onActivityStarted(activity: Activity) = AppStateHelper.activityStarted()
            override fun onActivityResumed(activity: Activity) = subject.onNext(Event.Resumed(activity))
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) = AppStateHelper.activityStopped()
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) = subject.onNext(Event.Destroyed(activity))
        })
    }
}
