package flipboard.gui.search

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.RxUtil
import flipboard.util.ViewObservables

/**
 * The search screen's second page: the server's suggestions for the text typed so far. Tapping one searches for it.
 */
class TypeaheadView(private val activity: FlipboardActivity, searchManager: SearchManager, private val onQuery: (String) -> Unit) {
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val view: View = ScrollView(activity).apply { addView(rows) }

    init {
        RxUtil.observeOnMain(ViewObservables.bindToView(searchManager.eventBus.events(), view))
                .subscribe { event ->
                    if (event is SearchManager.SearchEvent.TypeaheadLoaded) show(event.query, event.items)
                }
    }

    private fun show(query: String, items: List<flipboard.model.SearchResultItem>?) {
        rows.removeAllViews()
        if (items.isNullOrEmpty()) {
            rows.addView(row(activity.getString(R.string.search_no_suggestions, query), null))
            return
        }
        for (item in items) {
            val title = item.title ?: continue
            rows.addView(row(title) { onQuery(title) })
        }
    }

    private fun row(text: String, onClick: (() -> Unit)?): TextView {
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        return TextView(activity).apply {
            this.text = text
            setPadding(padding, padding / 2, padding, padding / 2)
            if (onClick != null) setOnClickListener { onClick() } else setTextColor(activity.resources.getColor(R.color.nav_gray))
        }
    }
}
