/*
 * Wraps a SearchView for the home sheet. Its back button dismisses the activity's peek sheet,
 * start raises the keyboard on the search field, and onDismissed lowers it and empties the
 * container.
 */
package flipboard.gui.discovery

import android.view.View
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.search.SearchView
import flipboard.toolbox.ActivityUtil

/** The search screen (SearchView) in the home sheet; its back button closes the sheet. */
class DiscoverySearchPresenter(private val activity: FlipboardActivity, private val container: FrameLayout) {
    private val searchView = SearchView(activity)
    val contentView: View = searchView.contentView

    init {
        contentView.findViewById<View>(R.id.search_view_back_button).setOnClickListener { activity.peekSheet.dismissSheet() }
    }

    fun start() = ActivityUtil.showSoftKeyboard(activity, searchView.inputField, 0)

    fun onDismissed() {
        ActivityUtil.hideSoftKeyboard(activity)
        // Only emptied here; this class never adds to it.
        container.removeAllViews()
    }
}
