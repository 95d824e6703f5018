/*
 * Listens on the search event bus, on the main thread while bound to the view, and refills its
 * rows from each TypeaheadLoaded event; other events are ignored.
 */
package flipboard.gui.search

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.RxUtil
import flipboard.util.ViewObservables

/** The second search page: the server's suggestions for the text typed; a tap searches for one. */
class TypeaheadView(activity: FlipboardActivity, searchManager: SearchManager, onQuery: (String) -> Unit) {
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val view: View = ScrollView(activity).apply { addView(rows) }

    init {
        RxUtil.observeOnMain(ViewObservables.bindToView(searchManager.eventBus.events(), view)).subscribe { event ->
            if (event is SearchManager.SearchEvent.TypeaheadLoaded) {
                val titles = event.items.orEmpty().map { it.title }
                // Null or empty suggestions show one message naming the query; each title row
                // passes that title to onQuery.
                fillRows(rows, if (titles.isEmpty()) activity.getString(R.string.search_no_suggestions, event.query) else null, titles, onQuery)
            }
        }
    }
}
