/*
 * Keeps home-screen widgets in step with one section. On construction, and only when the user is
 * ready, it starts a fetch and listens to both the section's event bus and its fetch stream. When
 * a non-paging fetch ends or fails, it rebuilds the list of widget-eligible items that have
 * images. Every state change is broadcast to the medium and small widget providers, limited to
 * widget ids configured for this section. Call unsubscribeAll when the updater is dropped.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.FeedItemFilter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Log2
import flipboard.widget.BaseWidgetProvider.WidgetAction.ACTION_WIDGET_LOADING
import flipboard.widget.BaseWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH
import rx.Subscription

class SectionWidgetUpdater(private val appContext: Context, var section: Section) {
    val log: Log2
    // Set by a refresh event so that the next fetch end sends the refresh action
    private var refreshing = false
    var items: List<FeedItem>
    private val subscriptions = ArrayList<Subscription>()

    init {
        log = FlipboardWidgetManager.getInstance().log
        items = emptyList()
        // When the user is not ready nothing is subscribed, so items stays empty and no broadcast
        // is ever sent.
        if (FlipboardManager.getInstance().getUser().isReady()) {
            subscriptions.add(section.itemEventBus.events().doOnNext { event: Section.SectionEvent ->
                if (event is Section.SectionEvent.FetchStart && !event.loadMore) {
                    sendWidgetAction(this@SectionWidgetUpdater, ACTION_WIDGET_LOADING.keyValue)
                } else if (event is Section.SectionEvent.Refresh && !refreshing) {
                    refreshing = true
                } else if ((event is Section.SectionEvent.FetchEnd || event is Section.SectionEvent.FetchError) && !event.loadMore) {
                    log.info("widgetSection, %s", "fetch end")
                    items = getImageItems(this@SectionWidgetUpdater)
                    // The refresh action is used once after a Refresh event, then the flag is
                    // cleared for the next fetch.
                    val action: String = if (refreshing) {
                        ACTION_WIDGET_REFRESH.keyValue
                    } else {
                        AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    }
                    sendWidgetAction(this@SectionWidgetUpdater, action)
                    refreshing = false
                }
            }.subscribe(ObserverAdapter()))
            SectionFetcher.fetch(section, true, 0, null, false, 60)
            subscriptions.add(section.fetchObservable().doOnNext { sendWidgetAction(this@SectionWidgetUpdater, ACTION_WIDGET_LOADING.keyValue) }.doOnCompleted {
                // Items already built by a FetchEnd event are kept; they are rebuilt here only
                // when still empty.
                if (items.isEmpty()) {
                    items = getImageItems(this@SectionWidgetUpdater)
                }
                sendWidgetAction(this@SectionWidgetUpdater, AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            }.subscribe(ObserverAdapter()))
        }
    }

    private fun broadcastToWidgets(widgetClass: Class<*>, action: String) {
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, widgetClass.name))

        // Example: ids [3, 7] with widget 7 set to a different section remote id leave [3].
        val matchingWidgetIds = widgetIds.filter {
            FlipboardWidgetManager.getWidgetSectionId(appContext, it) == section.meta.remoteid
        }.toIntArray()

        // No broadcast is sent when no widget of this class shows the section.
        if (matchingWidgetIds.size == 0) {
            return
        }

        val intent = Intent(appContext, widgetClass)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, matchingWidgetIds)
        intent.action = action
        appContext.sendBroadcast(intent)
    }

    fun unsubscribeAll() {
        // Cancels both stream subscriptions so the section stops triggering broadcasts for this
        // updater.
        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
    }

    companion object {
        /**
         * Group items are flattened into their eligible children that have an image. A group with
         * null items is checked as a single item instead.
         */
        private fun getImageItems(sectionUpdater: SectionWidgetUpdater): List<FeedItem> {
            val items = ArrayList<FeedItem>()
            for (item in sectionUpdater.section.feedItems) {
                if (isWidgetEligible(item)) {
                    val groupedItems = item.items
                    if (item.isGroup && groupedItems != null) {
                        items.addAll(groupedItems
                                .filter { isWidgetEligible(it) && it.availableImage != null })
                    } else if (item.availableImage != null) {
                        items.add(item)
                    }
                }
            }
            return items
        }

        /**
         * The same action goes to both widget sizes, and each size filters to its own matching
         * ids.
         */
        fun sendWidgetAction(sectionUpdater: SectionWidgetUpdater, action: String) {
            sectionUpdater.broadcastToWidgets(FlipboardWidgetMedium::class.java, action)
            sectionUpdater.broadcastToWidgets(FlipboardWidgetSmall::class.java, action)
        }

        private fun isWidgetEligible(feedItem: FeedItem): Boolean {
            // The nsfw value must be exactly 0, and hidden, storyboard and album items are
            // excluded.
            return FeedItemFilter.isSupported(feedItem) && !FlipboardManager.getInstance().getUser().isHidden(feedItem) && !feedItem.isStoryBoard && !feedItem.isAlbum && feedItem.getNsfw() == 0
        }
    }
}
