/*
 * Supplies the RemoteViews layouts for widget content, the sample preview and the loading state,
 * as overrides of BaseWidgetProvider chosen by widget size. Each override maps a WidgetSize to a
 * layout resource, and any size not matched explicitly falls back to the medium or default layout.
 */
package flipboard.widget

import android.content.Context
import android.widget.RemoteViews
import flipboard.app.R as AppResources
import java.util.Locale

open class FlipboardWidgetMedium : BaseWidgetProvider() {
    /**
     * Small and Large have their own layouts; every other size uses the medium one.
     */
    override fun createItemViews(context: Context, widgetSize: BaseWidgetProvider.WidgetSize): RemoteViews {
        val layoutResId = when (widgetSize) {
            BaseWidgetProvider.WidgetSize.Small -> AppResources.layout.appwidget_small
            BaseWidgetProvider.WidgetSize.Large -> AppResources.layout.appwidget_large
            else -> AppResources.layout.appwidget_medium
        }

        return RemoteViews(
                context.packageName,
                layoutResId)

    }

    /**
     * Only the Large sample is customised after inflation: the social tile text is set, and in one
     * locale the sports image is replaced.
     */
    override fun createSampleViews(context: Context, widgetSize: BaseWidgetProvider.WidgetSize): RemoteViews {
        val views: RemoteViews

        when (widgetSize) {
            BaseWidgetProvider.WidgetSize.Large -> {
                views = RemoteViews(context.packageName, AppResources.layout.appwidget_sample_large)
                views.setTextViewText(AppResources.id.appwidget_cat_text_social, context.getString(AppResources.string.appwidget_v2_cat_facebook))
                // The country code is compared ignoring case, so "US" also matches.
                if ("us".equals(Locale.getDefault().country, ignoreCase = true)) {
                    views.setImageViewResource(AppResources.id.appwidget_cat_image_sports, AppResources.drawable.sports_baseball)
                }
            }
            BaseWidgetProvider.WidgetSize.Small -> views = RemoteViews(context.packageName, AppResources.layout.appwidget_sample_one_tile_small)
            else -> views = RemoteViews(context.packageName, AppResources.layout.appwidget_sample_medium)
        }

        return views
    }

    /**
     * Only Small has a dedicated loading layout; every other size shares the general one.
     */
    override fun createLoadingViews(context: Context, widgetSize: BaseWidgetProvider.WidgetSize): RemoteViews {
        val layoutResId = when (widgetSize) {
            BaseWidgetProvider.WidgetSize.Small -> AppResources.layout.appwidget_loading_small
            else -> AppResources.layout.appwidget_loading
        }

        return RemoteViews(
                context.packageName,
                layoutResId)
    }
}
