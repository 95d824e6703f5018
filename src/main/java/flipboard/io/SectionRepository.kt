/*
 * Lists the signed-in user's sections, reports changes to them, asks the user to sync, and adds
 * sections. addSection syncs the section with the server first and only then changes the user, on
 * the main thread.
 */
package flipboard.io

import flipboard.service.DuplicateBoardException
import flipboard.service.EventBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/** The sections the home carousel shows: the user's sections. */
object SectionRepository {

    sealed class Event {
        object SectionsChanged : Event()

        class SectionAdded(val remoteId: String) : Event()
    }

    @JvmField
    val events = object : EventBus<Event>() {
        // Events posted here, merged with the user's section-change messages, which arrive as
        // SectionsChanged.
        override fun observe(): Observable<Event> = Observable.merge(events(),
                FlipboardManager.instance.user.eventBus.events(User.Message.SECTIONS_CHANGED).map { Event.SectionsChanged })
    }

    @JvmStatic
    fun observeSections(): Observable<List<Section>> =
            Observable.fromCallable { FlipboardManager.instance.user.sections }

    @JvmStatic
    fun refreshSections() {
        FlipboardManager.instance.user.sync(null)
    }

    @JvmStatic
    fun addSection(section: Section, navFrom: String): Observable<Section> = Observable.defer {
        val user = FlipboardManager.instance.user
        if (user.findSection(section.tocSection.remoteid) != null) {
            // A section the user already has fails with its remote id and is not synced.
            Observable.error<Section>(DuplicateBoardException(section.tocSection.remoteid))
        } else {
            // After the sync, on the main thread, the section is added, the synced state is
            // applied, a select event is sent and the section is emitted.
            FlipboardManager.instance.flap.syncSection(section)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { state ->
                        user.addSection(section)
                        user.applyState(state)
                        UsageEvent.create(UsageEvent.EventAction.select, UsageEvent.EventCategory.section)
                                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                        section
                    }
        }
    }
}
