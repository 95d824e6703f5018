package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/** The carousel's page titles in a row that slides with the pager: the shown page's title is centred. */
class SlidingTitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var position = 0f

    fun setTitles(titles: List<String>) {
        removeAllViews()
        for (title in titles) {
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setSingleLine()
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        layoutTitles()
    }

    fun setPosition(page: Int, offset: Float) {
        position = page + offset
        layoutTitles()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        layoutTitles()
    }

    /** Each title sits half a width from its neighbours and fades out with its distance from the centre. */
    private fun layoutTitles() {
        for (i in 0 until childCount) {
            val distance = i - position
            val child = getChildAt(i)
            child.translationX = distance * width / 2f
            child.alpha = Math.max(0f, 1f - Math.abs(distance))
        }
    }
}
