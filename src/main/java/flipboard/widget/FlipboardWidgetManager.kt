/*
 * Keeps the list of section updaters behind the home-screen widgets and schedules the repeating
 * alarm that refreshes them. Each widget's section id is stored in the "widget_state" preferences
 * under "<widgetId>Section", and falls back to the user's cover stories. getSectionForWidget
 * creates updaters lazily. removeWidgets drops updaters that no remaining widget uses, and it
 * unregisters the sections observer once the list is empty. A reset event replaces every updater
 * with a single cover-stories one. AlarmReceiver records the time of each alarm-driven update and
 * fetches every tracked section before it reschedules.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.toolbox.SectionsObserver
import flipboard.util.Log2

class FlipboardWidgetManager private constructor(private val context: Context) {

    val log = Log2.create(Log2.root, "widget")

    /**
     * getSectionForWidget reuses an entry whose section remoteid matches before it adds a new one.
     */
    private val widgetSections = ArrayList<SectionWidgetUpdater>()

    private val sectionsObserver: SectionsObserver<FlipboardManager, FlipboardManager.SectionsEvent, Any> = object : SectionsObserver<FlipboardManager, FlipboardManager.SectionsEvent, Any>() {
        // Only RESET_SECTIONS is handled; every other event is ignored.
        override fun onEvent(manager: FlipboardManager?, event: FlipboardManager.SectionsEvent?, argument: Any?) {
            if (event == FlipboardManager.SectionsEvent.RESET_SECTIONS) {
                resetSections()
                log.debug("switch user / reset section")
            }
        }
    }

    /**
     * Starts true so that init registers the observer. removeWidgets sets it back to true, so a
     * later addSectionsObserver call registers it again instead of being skipped.
     */
    private var observerUnregistered = true

    init {
        addSectionsObserver()
    }

    fun addSectionsObserver() {
        if (observerUnregistered) {
            log.debug("addSectionsObserver")
            FlipboardManager.instance.addSectionsObserver(sectionsObserver)
            observerUnregistered = false
        }
    }


    fun removeWidgets(context: Context, removedWidgetIds: IntArray) {
        // The subtraction works whether or not the system still reports the removed ids. For
        // example, widgets 3 and 5 both on section X with widget 3 removed still leave X in the
        // list, so its updater survives.
        val remainingSectionIds = (widgetIds.asList() - removedWidgetIds.asList()).map { getWidgetSectionId(context, it) }.distinct()

        // An explicit iterator lets entries be removed while the list is being walked.
        val iterator = widgetSections.listIterator()
        while (iterator.hasNext()) {
            val widgetSection = iterator.next()
            if (!remainingSectionIds.contains(widgetSection.section.info.remoteid)) {
                widgetSection.unsubscribeAll()
                iterator.remove()
            }
        }

        if (widgetSections.isEmpty()) {
            log.debug("removeSectionsObserver")
            FlipboardManager.instance.removeSectionsObserver(sectionsObserver)
            observerUnregistered = true
        }
    }

    /**
     * Unsubscribes and discards every updater, then points every current widget at cover stories
     * in preferences, so that later getWidgetSectionId calls agree with the single new updater.
     */
    private fun resetSections() {
        widgetSections.forEach {
            it.unsubscribeAll()
        }
        widgetSections.clear()
        widgetSections.add(SectionWidgetUpdater(context, FlipboardManager.instance.user.coverStories))
        widgetIds.forEach {
            getWidgetPrefs(context).edit().putString("${it}Section", FlipboardManager.instance.user.coverStories.info.remoteid).apply()
        }
    }

    /**
     * If the stored section id is no longer in the account, a new updater is built on cover
     * stories instead, and it is added to the shared list.
     */
    fun getSectionForWidget(context: Context, appWidgetId: Int): SectionWidgetUpdater {
        val sectionId = getWidgetSectionId(context, appWidgetId)
        val account = FlipboardManager.instance.user

        return widgetSections.firstOrNull { it.section.info.remoteid == sectionId } ?:
                SectionWidgetUpdater(context, account.getSectionById(sectionId) ?: account.coverStories).apply { widgetSections.add(this) }
    }

    /**
     * Queried from AppWidgetManager on every access, covering both the medium and small provider
     * classes.
     */
    val widgetIds: IntArray
        get() {
            val mediumWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java.name))
            val smallWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetSmall::class.java.name))
            return mediumWidgetIds + smallWidgetIds
        }

    /**
     * The value is used as the alarm interval in milliseconds. It is -1 when unset, and any value
     * of zero or less disables scheduling.
     */
    val updateInterval: Long
        get() = getWidgetPrefs(context).getInt("widget_updates", -1).toLong()

    /**
     * startTime is the delay before the first alarm, counted on the elapsed-realtime clock; the
     * repeat period always comes from updateInterval.
     */
    fun scheduleUpdates(startTime: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        alarmIntent.action = "widget_alarm_update"
        // A fixed request code with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every
        // call, which lets cancel remove the earlier alarm.
        val alarmPendingIntent = PendingIntent.getBroadcast(context, 8276,  alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val updateInterval = updateInterval

        // Cancelling first leaves at most one repeating alarm, even when the interval is now
        // disabled.
        alarmManager.cancel(alarmPendingIntent)

        if (updateInterval > 0) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + startTime, updateInterval, alarmPendingIntent)
        }
    }

    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var updateInterval = instance.updateInterval

            if (instance.widgetIds.isNotEmpty() && updateInterval > 0) {
                val action = intent.action
                if (action.isNullOrBlank()) return
                var doUpdate = false

                if (Intent.ACTION_BOOT_COMPLETED == action) {

                    val now = System.currentTimeMillis()
                    // With no stored timestamp, the default of now makes the difference 0, so the
                    // alarm is rescheduled for a full interval.
                    val timeSinceLastUpdate = now - getWidgetPrefs(context).getLong("pref_key_last_widget_alarm_update", now)

                    // Example: with an interval of 3,600,000 and 1,000,000 since the last update,
                    // the first alarm is set 2,600,000 ahead and then repeats every 3,600,000.
                    if (timeSinceLastUpdate >= updateInterval) {
                        doUpdate = true
                    } else {
                        updateInterval -= timeSinceLastUpdate
                        // A reboot clears alarms: the next update comes when the interval is up.
                        instance.scheduleUpdates(updateInterval)
                    }
                }

                if (doUpdate || "widget_alarm_update" == action) {
                    // The timestamp is written before the shouldRefresh check, so it advances even
                    // when no fetch follows.
                    getWidgetPrefs(context).edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply()
                    if (FlipboardManager.instance.user.shouldRefresh(updateInterval)) {
                        // The alarm is rescheduled only after a refresh, with the full interval
                        // used as the first delay.
                        getWidgetSections(instance).forEach { SectionFetcher.fetch(it.section, true) }
                        instance.scheduleUpdates(updateInterval)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The cache is reused only while its context is the current app context; otherwise a new
         * manager replaces it.
         */
        @SuppressLint("StaticFieldLeak")
        private var cachedInstance: FlipboardWidgetManager? = null
        // One per app (a test host starts a new app per test)
        val instance @JvmName("current") get() = cachedInstance?.takeIf { it.context === FlipboardManager.instance.appContext } ?: FlipboardWidgetManager(FlipboardManager.instance.appContext).also { cachedInstance = it }

        fun getInstance(): FlipboardWidgetManager {
            return instance
        }

        /**
         * Gives AlarmReceiver read access to the private updater list.
         */
        internal fun getWidgetSections(manager: FlipboardWidgetManager): List<SectionWidgetUpdater> = manager.widgetSections

        fun getWidgetSectionId(context: Context, appWidgetId: Int): String {
            return getWidgetPrefs(context).getString("${appWidgetId}Section", FlipboardManager.instance.user.coverStories.info.remoteid)
        }

        @JvmStatic
        fun getWidgetPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("widget_state", Context.MODE_PRIVATE)
        }
    }
}
