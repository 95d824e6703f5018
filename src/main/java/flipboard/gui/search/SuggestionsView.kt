/*
 * Shows recent searches, newest first, as tappable rows that pass the query to onQuery. The list
 * lives in a private shared-preferences file as one newline-joined string. addRecent updates it,
 * and the page rereads it on creation and each time it becomes visible.
 */
package flipboard.gui.search

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/** The first search page: the recent searches; a tap searches again. */
class SuggestionsView(private val activity: FlipboardActivity, private val onQuery: (String) -> Unit) {
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val view: View = object : ScrollView(activity) {
        // The flipper makes this page visible each time it shows it.
        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            if (changedView === this && visibility == VISIBLE) show()
        }
    }.apply { addView(rows) }

    init {
        show()
    }

    private fun show() {
        val recent = recent(activity)
        // With no recent searches, a grey notice row stands alone.
        fillRows(rows, if (recent.isEmpty()) activity.getString(R.string.search_no_recent) else null, recent, onQuery)
    }

    companion object {
        private fun prefs(c: Context) = c.getSharedPreferences("search_history", Context.MODE_PRIVATE)

        /**
         * An empty store splits to one empty string, which the filter removes.
         */
        fun recent(c: Context) = prefs(c).getString("recent", "")!!.split('\n').filter { it.isNotEmpty() }

        fun addRecent(c: Context, query: String) {
            // Moves the query to the front, drops its older copy and keeps ten, so adding b to a,
            // b, c gives b, a, c. Blank queries are ignored.
            if (query.isNotBlank()) prefs(c).edit().putString("recent", (listOf(query) + (recent(c) - query)).take(10).joinToString("\n")).apply()
        }
    }
}

/** Fills [rows] with a grey [message], if any, then one tappable row per query. */
internal fun fillRows(rows: LinearLayout, message: String?, queries: List<String>, onQuery: (String) -> Unit) {
    rows.removeAllViews()
    fun row(text: String) = TextView(rows.context).apply { this.text = text; setPadding(32, 16, 32, 16); rows.addView(this) }
    // The notice row gets no click listener.
    if (message != null) row(message).setTextColor(rows.context.resources.getColor(R.color.nav_gray))
    queries.forEach { query -> row(query).setOnClickListener { onQuery(query) } }
}
