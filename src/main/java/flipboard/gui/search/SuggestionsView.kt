package flipboard.gui.search

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/**
 * The search screen's first page: the user's recent searches. Tapping one searches for it again.
 */
class SuggestionsView(private val activity: FlipboardActivity, private val onQuery: (String) -> Unit) {
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    val view: View = object : ScrollView(activity) {
        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            // The flipper shows this page by making it visible; the list is read again each time.
            if (changedView === this && visibility == View.VISIBLE) showRecent()
        }
    }.apply { addView(rows) }

    init {
        showRecent()
    }

    private fun showRecent() {
        rows.removeAllViews()
        rows.addView(row(activity.getString(R.string.search_recent_header), null))
        val recent = getRecent(activity)
        if (recent.isEmpty()) {
            rows.addView(row(activity.getString(R.string.search_no_recent), null))
        }
        for (query in recent) {
            rows.addView(row(query) { onQuery(query) })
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

    companion object {
        private const val PREFS = "search_history"
        private const val KEY = "recent"
        private const val MAX = 10

        /** The recent searches, newest first. */
        fun getRecent(context: Context): List<String> {
            val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
            return stored.split('\n').filter { it.isNotEmpty() }
        }

        /** Puts [query] first in the recent searches (blank queries are not kept). */
        fun addRecent(context: Context, query: String) {
            if (query.isBlank()) return
            val recent = listOf(query) + getRecent(context).filter { it != query }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY, recent.take(MAX).joinToString("\n")).apply()
        }
    }
}
