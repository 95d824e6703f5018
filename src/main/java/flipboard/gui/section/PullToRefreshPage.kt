package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/**
 * The page pulled in past the first or last page: it says whether releasing will act.
 */
class PullToRefreshPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var notOverFlipTextId = R.string.pull_to_refresh
    private var overFlipTextId = R.string.release_to_refresh
    private var willRefresh = false
    private val textView: TextView?
        get() = findViewById(R.id.pull_to_refresh_text)

    override fun onFinishInflate() {
        super.onFinishInflate()
        setWillRefresh(false)
    }

    fun setStateNotOverFlipTextId(textId: Int) {
        notOverFlipTextId = textId
        setWillRefresh(willRefresh)
    }

    fun setStateOverFlipTextId(textId: Int) {
        overFlipTextId = textId
        setWillRefresh(willRefresh)
    }

    fun setWillRefresh(refresh: Boolean) {
        willRefresh = refresh
        textView?.setText(if (refresh) overFlipTextId else notOverFlipTextId)
    }

    fun isWillRefresh(): Boolean = willRefresh
}
