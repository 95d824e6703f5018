package flipboard.gui.discovery

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.search.SearchView
import flipboard.toolbox.ActivityUtil

/**
 * The home screen's search sheet. It is the search screen itself (SearchView with its
 * SearchManager, SearchResultsView and performSearch) hosted in the sheet [container]; its back
 * button closes the sheet instead of the activity.
 */
class DiscoverySearchPresenter(private val activity: FlipboardActivity, private val container: FrameLayout) {
    private val searchView = SearchView(activity)
    val contentView: View = searchView.contentView

    init {
        contentView.findViewById<ImageButton>(R.id.search_view_back_button).setOnClickListener {
            activity.peekSheet?.dismissSheet()
        }
    }

    /** Called once the sheet is shown: puts the cursor in the search field. */
    fun start() {
        searchView.inputField.requestFocus()
        ActivityUtil.showSoftKeyboard(activity, searchView.inputField, 0)
    }

    fun onDismissed() {
        ActivityUtil.hideSoftKeyboard(activity)
        container.removeAllViews()
    }
}
