package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import flipboard.app.R

/** The page pulled in past the first or last page; its text says whether releasing will act. */
class PullToRefreshPage(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private var notOverFlipTextId = R.string.pull_to_refresh
    private var overFlipTextId = R.string.release_to_refresh

    fun setStateNotOverFlipTextId(id: Int) {
        notOverFlipTextId = id
        setWillRefresh(false)
    }

    fun setStateOverFlipTextId(id: Int) {
        overFlipTextId = id
    }

    fun setWillRefresh(willRefresh: Boolean) = setText(if (willRefresh) overFlipTextId else notOverFlipTextId)
}
