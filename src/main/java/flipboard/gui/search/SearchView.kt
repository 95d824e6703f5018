/*
 * Builds the search screen: an input field, a back button and a ViewFlipper holding the
 * suggestion, typeahead and result views. Text changes, debounced by 250 ms, go through
 * SuggestQuery, which fetches autosuggestions. Pressing Enter, or picking a query in the
 * suggestion or typeahead view, calls performSearch, which runs sectionSearch on the IO thread and
 * hands its result to SearchSuccess on the main thread. skipNextQuery lets one text change pass
 * without an autosuggest request.
 */
package flipboard.gui.search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ViewFlipper

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLSearchEditText
import flipboard.service.FlipboardManager
import flipboard.toolbox.ActivityUtil
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.RxUtil

import java.util.concurrent.TimeUnit

class SearchView(private val activity: FlipboardActivity) {
    /**
     * SuggestQuery clears this after it skips one text change.
     */
    internal var skipNextQuery: Boolean = false
    internal val contentView: View = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)
    internal val inputField: FLSearchEditText = contentView.findViewById<FLSearchEditText>(R.id.search_view_input)
    private val backButton: ImageButton = contentView.findViewById<ImageButton>(R.id.search_view_back_button)
    private val resultFlipper: ViewFlipper = contentView.findViewById<ViewFlipper>(R.id.search_view_result_view_flipper)

    internal val searchManager = SearchManager()
    private val suggestionsView = SuggestionsView(activity) { query -> performSearch(this, query) }
    private val typeaheadView = TypeaheadView(activity, searchManager) { query -> performSearch(this, query) }
    private val resultsView = SearchResultsView(activity, searchManager)

    enum class SearchMode(val index: Int) {
        SUGGESTIONS(0), TYPEAHEAD(1), SEARCH_RESULTS(2)
    }

    init {
        backButton.setColorFilter(ColorUtil.getColor(activity, R.color.nav_gray))
        backButton.setOnClickListener { activity.finish() }

        inputField.requestFocus()
        ActivityUtil.showSoftKeyboard(activity, inputField, 0)
        // The add order must match SearchMode indexes 0, 1 and 2, since showMode picks the child
        // by index.
        resultFlipper.addView(suggestionsView.view)
        resultFlipper.addView(typeaheadView.view)
        resultFlipper.addView(resultsView.listView)
        showMode(SearchView.SearchMode.SUGGESTIONS)
        // switchMap drops a pending suggest request as soon as newer text arrives.
        RxUtil.observeOnMain(com.jakewharton.rxbinding.widget.RxTextView.textChanges(inputField).debounce(250, TimeUnit.MILLISECONDS)).switchMap(SuggestQuery(this)).subscribe()
        inputField.setOnKeyListener { view, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                performSearch(this, inputField.text.toString().trim())
            }
            // Returning false lets the field still handle the key itself.
            false
        }
    }

    internal fun showMode(mode: SearchMode) {
        // The child is set only when it differs from the shown one.
        if (resultFlipper.displayedChild != mode.index) {
            resultFlipper.displayedChild = mode.index
        }
    }

    companion object {
        fun performSearch(searchView: SearchView, query: String) {
            // The keyboard is hidden before the request starts, so the results are not covered.
            ActivityUtil.hideSoftKeyboard(searchView.activity)
            RxUtil
                    .observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.networkClient.api.sectionSearch(query)))
                    .doOnNext(SearchSuccess(searchView, query))
                    .subscribe({}, SearchSuccess.failed(searchView))
        }
    }
}
