/*
 * Keeps home-screen widgets showing one feed item at a time from the section assigned to each
 * widget, and lets the user page through those items with previous and next buttons. The platform
 * callbacks and the custom broadcasts in onReceive all end in updateWidget. It picks the item
 * through nextItem, which remembers the shown item per widget in the widget prefs under
 * "<id>ItemId". It then fills the views that subclasses create and loads the background and avatar
 * images. The same RemoteViews object is pushed once before the images load and again when they
 * finish, so the last push has the final state.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R as AppResources
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringUtil
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.rx.ObserverCallback
import flipboard.util.ImageLoader
import flipboard.util.SectionNavigator
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import java.text.SimpleDateFormat
import java.util.Date

abstract class BaseWidgetProvider : AppWidgetProvider() {

    /**
     * Shared logger taken from the widget manager singleton, so the provider writes to the same
     * log as the rest of the widget code.
     */
    private val log = FlipboardWidgetManager.getInstance().log
    override fun onReceive(context: Context, intent: Intent) {
        log.info("onReceived, %s", intent)
        // The action strings are the keyValue of WidgetAction. Any action that matches none of the
        // four custom ones becomes ACTION_WIDGET_DEFAULT.
        val action = when (intent.action) {
            WidgetAction.ACTION_NEXT_ITEM.keyValue -> WidgetAction.ACTION_NEXT_ITEM
            WidgetAction.ACTION_PREVIOUS_ITEM.keyValue -> WidgetAction.ACTION_PREVIOUS_ITEM
            WidgetAction.ACTION_WIDGET_REFRESH.keyValue -> WidgetAction.ACTION_WIDGET_REFRESH
            WidgetAction.ACTION_WIDGET_LOADING.keyValue -> WidgetAction.ACTION_WIDGET_LOADING
            else -> WidgetAction.ACTION_WIDGET_DEFAULT
        }
        if (action == WidgetAction.ACTION_WIDGET_DEFAULT) {
            // Unknown actions go to AppWidgetProvider, which dispatches the standard broadcasts to
            // onUpdate, onDeleted, onEnabled and the other callbacks below.
            super.onReceive(context, intent)
        } else {
            // Custom broadcasts carry their target widget ids in EXTRA_APPWIDGET_IDS. If the extra
            // is missing, no widget is redrawn.
            val ids = intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (ids != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (i in ids.indices) {
                    val appWidgetId = ids[i]
                    val updater = FlipboardWidgetManager.getInstance().getSectionForWidget(context, appWidgetId)
                    updateWidget(context, appWidgetManager, action, appWidgetId, updater)
                }
            }
            // After a previous or next tap, "pref_widget_updates" is set to 0, but only while the
            // widget prefs have no "widget_updates" key.
            if ((action == WidgetAction.ACTION_PREVIOUS_ITEM || action == WidgetAction.ACTION_NEXT_ITEM) && !FlipboardWidgetManager.getWidgetPrefs(context).contains("widget_updates")) {
                SectionNavigator.updatePreference(context, 0, "pref_widget_updates")
            }
        }
    }

    /**
     * A system update re-renders each widget with direction 0, so nextItem shows the stored item
     * again instead of moving on.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        for (i in ids.indices) {
            val appWidgetId = ids[i]
            val updater = FlipboardWidgetManager.getInstance().getSectionForWidget(context, appWidgetId)
            updateWidget(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, appWidgetId, updater)
        }
    }

    /**
     * A resize can change the WidgetSize bucket, so the one widget is rebuilt through onUpdate and
     * gets a layout that fits.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context?) {
        log.info("onEnabled")
        super.onEnabled(context)
        // The sections observer is added when the first instance of this provider is placed.
        FlipboardWidgetManager.getInstance().addSectionsObserver()
    }

    override fun onDisabled(context: Context) {
        log.info("onDisabled")
        super.onDisabled(context)
    }


    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        log.info("onDeleted")
        super.onDeleted(context, appWidgetIds)
        for (i in appWidgetIds.indices) {
            val appWidgetId = appWidgetIds[i]
            // Removes both per-widget keys, the assigned section and the last shown item, so an id
            // reused later does not inherit them.
            FlipboardWidgetManager.getWidgetPrefs(context).edit().remove(appWidgetId.toString() + "Section").apply()
            FlipboardWidgetManager.getWidgetPrefs(context).edit().remove(appWidgetId.toString() + "ItemId").apply()
        }
        FlipboardWidgetManager.getInstance().removeWidgets(context, appWidgetIds)
    }

    /**
     * The returned views must contain every id that updateWidget sets: widget, widget_logo, both
     * chevrons, title, author, referrer, background image, avatar and progress bar, plus
     * widget_plus_list for Large.
     */
    abstract fun createItemViews(context: Context, widgetSize: WidgetSize): RemoteViews

    abstract fun createSampleViews(context: Context, widgetSize: WidgetSize): RemoteViews

    /**
     * The returned views must contain appwidget_loading_logo, which updateWidget makes clickable.
     */
    abstract fun createLoadingViews(context: Context, widgetSize: WidgetSize): RemoteViews

    /**
     * Renders one widget. A set-up, non-dummy user gets the loading layout or the current item.
     * Any other user gets the sample layout. If the section has no items, nothing is pushed and
     * the widget keeps its previous views.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, action: WidgetAction, appWidgetId: Int, updater: SectionWidgetUpdater) {
        if (FlipboardManager.instance.getUser().isSetUp() && !FlipboardManager.instance.getUser().isDummy()) {
            if (action == WidgetAction.ACTION_WIDGET_LOADING) {
                val size = widgetSize(appWidgetManager, appWidgetId)
                val launchActivityIntent = createLoadingIntent(context, appWidgetId, size)
                val loadingLaunchPendingIntent = PendingIntent.getActivity(context, 0, launchActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                val views = createLoadingViews(context, size)
                views.setOnClickPendingIntent(AppResources.id.appwidget_loading_logo, loadingLaunchPendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }

            if (action == WidgetAction.ACTION_WIDGET_REFRESH) {
                // Clearing the stored id makes nextItem fall back to index 0, so a refresh always
                // shows the first item of the section.
                FlipboardWidgetManager.getWidgetPrefs(context).edit().putString(appWidgetId.toString() + "ItemId", "").apply()
            }

            // Only next and previous move through the list. Default and refresh pass 0, which
            // keeps the stored position.
            val direction = when (action) {
                WidgetAction.ACTION_NEXT_ITEM -> 1
                WidgetAction.ACTION_PREVIOUS_ITEM -> -1
                else -> 0
            }
            val item = nextItem(context, updater, appWidgetId, direction)

            if (item != null) {
                val size = widgetSize(appWidgetManager, appWidgetId)
                val remoteViews = createItemViews(context, size)
                val launchUrlPendingIntent = createUrlPendingIntent(context, item, appWidgetId, size, updater)
                val launchLogoPendingIntent = createPendingIntent(context, appWidgetId, size)
                // Both buttons use appWidgetId as the request code, which keeps each widget's
                // PendingIntents apart. The prev and next intents still differ from each other by
                // their action. javaClass aims the broadcast back at the concrete subclass, so its
                // onReceive handles the tap.
                val openPreviousItemPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, previousItemIntent(context, appWidgetId, javaClass), PendingIntent.FLAG_UPDATE_CURRENT)
                val openNextItemPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextItemIntent(context, appWidgetId, javaClass), PendingIntent.FLAG_UPDATE_CURRENT)

                remoteViews.setOnClickPendingIntent(AppResources.id.widget, launchUrlPendingIntent)
                remoteViews.setOnClickPendingIntent(AppResources.id.widget_logo, launchLogoPendingIntent)
                remoteViews.setOnClickPendingIntent(AppResources.id.widget_chevron_previous, openPreviousItemPendingIntent)
                remoteViews.setOnClickPendingIntent(AppResources.id.widget_chevron_next, openNextItemPendingIntent)

                remoteViews.setTextViewText(AppResources.id.widget_title, item.title ?: "")
                setTextOrHide(remoteViews, AppResources.id.widget_author, authorText(item))
                setTextOrHide(remoteViews, AppResources.id.widget_referrer, referrerText(item, context))
                // Only the Large layout shows the list of other authors.
                if (size == WidgetSize.Large) {
                    remoteViews.setTextViewText(AppResources.id.widget_plus_list, plusListText(updater, context))
                }
                remoteViews.setImageViewResource(AppResources.id.widget_background_image, AppResources.drawable.background_pattern)
                remoteViews.setImageViewResource(AppResources.id.widget_avatar, AppResources.drawable.icon_profile_down)
                // The progress bar stays visible until HideProgressAction hides it after both
                // image loads finish.
                remoteViews.setViewVisibility(AppResources.id.widget_progress_bar, View.VISIBLE)

                // Use the cached image bytes when available, otherwise load the image asynchronously
                val imageObservable = (item.availableImage?.let {
                    // With cached bytes the bitmap is decoded now, on the calling thread, and no
                    // fetch is needed. The empty observable only lets the merge below complete.
                    val cachedImage = ImageLoader.with(context).load(it).cachedBytes()
                    if (cachedImage != null) {
                        val imageBytes = cachedImage.first
                        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                        remoteViews.setImageViewBitmap(AppResources.id.widget_background_image, bitmap)
                        Observable.empty<Bitmap>()
                    } else {
                        // The views are pushed before the network fetch, so the text, placeholders
                        // and progress bar appear while the image loads.
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                        val dimens = context.resources.displayMetrics
                        ImageLoader.with(context).load(it)
                                .asBitmap()
                                .fetch(dimens.widthPixels, dimens.heightPixels)
                                .doOnNext(BackgroundBitmapAction(remoteViews))
                                .onErrorResumeNext {
                                    // A failed fetch puts the pattern drawable back and ends as an
                                    // empty stream. The error therefore never reaches the merged
                                    // observable.
                                    placeholderImage(remoteViews, AppResources.id.widget_background_image, AppResources.drawable.background_pattern)
                                }
                    }
                } ?: placeholderImage(remoteViews, AppResources.id.widget_background_image, AppResources.drawable.background_pattern))

                val avatarSize = context.resources.getDimensionPixelSize(AppResources.dimen.widget_avatar_large)

                // The avatar is fetched at the large avatar dimension in both directions. With no
                // author image, the profile placeholder is set at once.
                val avatarObservable = (item.authorImage?.let {
                    ImageLoader.with(context).load(it).asBitmap().fetch(avatarSize, avatarSize)
                            .doOnNext(AvatarBitmapAction(remoteViews))
                            .onErrorResumeNext {
                                placeholderImage(remoteViews, AppResources.id.widget_avatar, AppResources.drawable.icon_profile_down)
                            }
                } ?: placeholderImage(remoteViews, AppResources.id.widget_avatar, AppResources.drawable.icon_profile_down))

                // Both loads run on the named scheduler. doOnTerminate fires once after both
                // complete, or on error, and pushes the views that the bitmap actions have changed
                // by then.
                val widgetImageObservable = Observable.merge(imageObservable, avatarObservable)
                        .subscribeOn(FlipboardManager.instance.getSchedulers().named("widget images"))
                        .doOnError(Action1<Any> { log.info("widget image onError") })
                        .doOnTerminate(HideProgressAction(remoteViews, appWidgetManager, appWidgetId))
                widgetImageObservable.subscribe(ObserverCallback<Any>())
            }
        } else {
            // Users who are not set up, or who are dummy users, see a sample layout whose tap
            // opens LaunchActivity marked with widget type "sample".
            val size = widgetSize(appWidgetManager, appWidgetId)
            val launchActivityIntent = createSampleIntent(context, appWidgetId, size)
            val launchActivityPendingIntent = PendingIntent.getActivity(context, 0, launchActivityIntent, 0)
            val views = createSampleViews(context, size)
            views.setOnClickPendingIntent(AppResources.id.widget, launchActivityPendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Final step of an update: it hides the progress bar and pushes the RemoteViews, which carry
     * any bitmaps the other actions set.
     */
    private class HideProgressAction(private val views: RemoteViews,
                                     private val manager: AppWidgetManager,
                                     private val appWidgetId: Int) : Action0 {

        override fun call() {
            views.setViewVisibility(AppResources.id.widget_progress_bar, View.GONE)
            manager.updateAppWidget(appWidgetId, views)
        }


    }

    /**
     * Sets the fetched avatar bitmap on the shared RemoteViews. Nothing is shown until
     * HideProgressAction pushes them.
     */
    private class AvatarBitmapAction(private val views: RemoteViews) : Action1<Bitmap> {

        override fun call(bitmap: Bitmap?) {
            views.setImageViewBitmap(AppResources.id.widget_avatar, bitmap)
        }

    }

    /**
     * Sets the fetched background bitmap on the shared RemoteViews. Like the avatar, it becomes
     * visible on the final push.
     */
    private class BackgroundBitmapAction(private val views: RemoteViews) : Action1<Bitmap> {

        override fun call(bitmap: Bitmap?) {
            views.setImageViewBitmap(AppResources.id.widget_background_image, bitmap)
        }

    }

    /**
     * Size buckets that widgetSize picks from the widget's minimum dimensions. Subclasses get one
     * to choose a layout.
     */
    enum class WidgetSize {
        Small, Medium, MedLarge, Large
    }

    /**
     * keyValue is the Intent action string that the custom broadcasts are sent with and that
     * onReceive matches.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default"),

    }

    companion object {

        /**
         * Dimension limits for widgetSize, compared against the minimum width and height from the
         * widget options. The Large height limit of 420 is written inline.
         */
        private val SMALL_THRESHOLD = 130
        private val MEDIUM_THRESHOLD = 200
        private val MED_LARGE_THRESHOLD = 300
        private val LARGE_THRESHOLD = 380
        /**
         * Caps how many distinct author names plusListText collects.
         */
        private val PLUS_LIST_SIZE = 5

        /**
         * Builds the tap target for the loading logo. "extra_start_page_index" of 1 is added only
         * when the manager reports an extra start page.
         */
        private fun createLoadingIntent(context: Context, appWidgetId: Int, size: WidgetSize): Intent {
            val launchActivityIntent = LaunchActivity.createIntent(context)
            launchActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            launchActivityIntent.putExtra("launch_from", "widget")
            launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeToString(size))
            launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, "logo")
            if (FlipboardManager.instance.hasExtraStartPage()) {
                launchActivityIntent.putExtra("extra_start_page_index", 1)
            }
            return launchActivityIntent
        }

        private fun createSampleIntent(context: Context, appWidgetId: Int, size: WidgetSize): Intent {
            val launchActivityIntent = Intent(context, LaunchActivity::class.java)
            launchActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            launchActivityIntent.putExtra("launch_from", "widget")
            launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeToString(size))
            launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, "sample")
            return launchActivityIntent
        }

        private fun placeholderImage(views: RemoteViews, viewId: Int, placeholderRes: Int): Observable<Bitmap> {
            views.setImageViewResource(viewId, placeholderRes)
            return Observable.empty()
        }

        /**
         * Example with items [A, B, C] and B stored. Direction 1 gives index 2, so C. With C
         * stored, 1 gives 3, which equals the size and wraps to A. With A stored, -1 gives -1 and
         * wraps to C. If no id is stored or it is not found, the first item is shown whatever the
         * direction. The chosen id is saved back.
         */
        private fun nextItem(context: Context, updater: SectionWidgetUpdater, appWidgetId: Int, direction: Int): FeedItem? {
            // prepareItems runs before updater.items is read.
            updater.section.prepareItems()
            val lastKnownItemId = FlipboardWidgetManager.getWidgetPrefs(context).getString(appWidgetId.toString() + "ItemId", "")
            val sectionItems = updater.items
            return if (sectionItems.isEmpty()) {
                null
            } else {
                var nextIndex = if (lastKnownItemId != "") {
                    sectionItems.indexOfFirst { it.id == lastKnownItemId }
                } else -1
                // Start from the first item when the last shown one is no longer in the list
                if (nextIndex != -1) {
                    nextIndex += direction
                } else {
                    nextIndex = 0
                }
                // Wrap around at either end of the list
                val nextItem = when {
                    nextIndex < 0 -> sectionItems.last()
                    nextIndex == sectionItems.size -> sectionItems.first()
                    else -> sectionItems[nextIndex]
                }
                FlipboardWidgetManager.getWidgetPrefs(context).edit().putString(appWidgetId.toString() + "ItemId", nextItem.id).apply()
                nextItem
            }
        }

        /**
         * Broadcast intent that onReceive maps to ACTION_PREVIOUS_ITEM for this single widget.
         */
        private fun previousItemIntent(context: Context, appWidgetId: Int, providerClass: Class<*>): Intent {
            val previousIntent = Intent(context, providerClass)
            previousIntent
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    .action = WidgetAction.ACTION_PREVIOUS_ITEM.keyValue
            return previousIntent
        }

        /**
         * Broadcast intent that onReceive maps to ACTION_NEXT_ITEM for this single widget.
         */
        private fun nextItemIntent(context: Context, appWidgetId: Int, providerClass: Class<*>): Intent {
            val nextIntent = Intent(context, providerClass)
            nextIntent
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    .action = WidgetAction.ACTION_NEXT_ITEM.keyValue
            return nextIntent
        }

        /**
         * Opens the item in its section. Using the widget id as request code keeps one
         * PendingIntent per widget. FLAG_CANCEL_CURRENT replaces the old one, so the extras point
         * at the newly shown item.
         */
        private fun createUrlPendingIntent(context: Context, item: FeedItem, appWidgetId: Int, size: WidgetSize, updater: SectionWidgetUpdater): PendingIntent {
            val launchUrlIntent = SectionNavigator.createItemIntent(context, item.id, updater.section.meta.remoteid, false, false, "widget")
            launchUrlIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            launchUrlIntent.putExtra("extra_opened_from_widget", true)
            launchUrlIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeToString(size))
            launchUrlIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, "main")
            return PendingIntent.getActivity(context, appWidgetId, launchUrlIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        /**
         * Same extras as createLoadingIntent, but the request code is the widget id. The
         * PendingIntent is attached to the logo of the item layout.
         */
        private fun createPendingIntent(context: Context, appWidgetId: Int, size: WidgetSize): PendingIntent {
            val launchActivityIntent = LaunchActivity.createIntent(context)
            launchActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            launchActivityIntent.putExtra("launch_from", "widget")
            launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeToString(size))
            launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, "logo")
            if (FlipboardManager.instance.hasExtraStartPage()) {
                launchActivityIntent.putExtra("extra_start_page_index", 1)
            }
            return PendingIntent.getActivity(context, appWidgetId, launchActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        }


        /**
         * Joins distinct, non-empty author names of the section's items. At most 5 are collected
         * and at most 4 are shown. With 5 names the result is "a\nb\nc\nd\n" followed by the "and
         * more" string. With 4 or fewer, all are joined and there is no suffix.
         */
        private fun plusListText(updater: SectionWidgetUpdater, context: Context): String {
            val sectionItems = updater.items
            return if (sectionItems.isEmpty()) {
                ""
            } else {
                sectionItems.map { it.primaryItem.authorDisplayName }
                        .filter { !it.isNullOrEmpty() }
                        .distinct()
                        .take(PLUS_LIST_SIZE)
                        .joinToString("\n", limit = 4, truncated = context.resources.getString(AppResources.string.cover_stories_provenance_and_more))
            }
        }

        /**
         * The checks run in order: the listed Sony models, then Large, MedLarge, Small, else
         * Medium. Example: 320 by 250 is MedLarge. 400 by 100 fails Large and MedLarge on height,
         * then 100 < 130 gives Small. Null options give Medium, while missing keys read as 0 and
         * give Small.
         */
        private fun widgetSize(widgets: AppWidgetManager, appWidgetId: Int): WidgetSize {
            val options = widgets.getAppWidgetOptions(appWidgetId)
            var size = WidgetSize.Medium
            if (options != null) {
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                val manufacturer = Build.MANUFACTURER.toLowerCase()
                val model = Build.MODEL.toLowerCase()
                size = if (manufacturer == "sony" && (model.contains("c660", false) || model.contains("c650", false))) WidgetSize.MedLarge else if (minWidth > LARGE_THRESHOLD && minHeight > 420) WidgetSize.Large else if (minWidth > MED_LARGE_THRESHOLD && minHeight > MEDIUM_THRESHOLD) WidgetSize.MedLarge else if (minHeight < SMALL_THRESHOLD) WidgetSize.Small else WidgetSize.Medium
            }
            return size
        }

        /**
         * Uses the first referring item, its display name or else its username, then its creation
         * time. dateCreated is in seconds, so it is multiplied by 1000 for Date. With no referrer
         * the text is empty and setTextOrHide hides the view.
         */
        private fun referrerText(item: FeedItem, context: Context): CharSequence? {
            val format = SimpleDateFormat("EEE hh:mm a")
            return buildString {
                val referredByItem = item.referredByItems?.firstOrNull()
                val referredByText = referredByItem?.authorDisplayName ?: referredByItem?.authorUsername
                if (referredByText != null && referredByText.isNotEmpty()) {
                    append(StringUtil.format(context.getString(AppResources.string.shared_by_format),
                            referredByText) + ", ")
                }
                if (referredByItem != null) {
                    append(format.format(Date(referredByItem.dateCreated * 1000L)))
                }
            }
        }

        private fun authorText(item: FeedItem): CharSequence? {
            return buildString {
                if (item.authorDisplayName != null) {
                    append(item.authorDisplayName)
                    item.sourceURL?.let {
                        append(", " + UrlUtil.getHost(it)?.replace("www.", ""))
                    }
                }
            }
        }

        /**
         * Blank or null text collapses the view with GONE, so it takes no space in the layout.
         * Visibility is set in both branches because the RemoteViews may reuse a view that was
         * hidden before.
         */
        private fun setTextOrHide(views: RemoteViews, viewId: Int, text: CharSequence?) {
            views.setTextViewText(viewId, text)
            if (text == null || text.isBlank()) {
                views.setViewVisibility(viewId, View.GONE)
            } else {
                views.setViewVisibility(viewId, View.VISIBLE)
            }
        }

        /**
         * MedLarge and Medium both report "medium" in the launch extras.
         */
        private fun sizeToString(size: WidgetSize): String {
            return when (size) {
                BaseWidgetProvider.WidgetSize.Small -> "small"
                BaseWidgetProvider.WidgetSize.Large -> "large"
                else -> "medium"
            }
        }
    }
}
