/*
 * Centres one TextView per title and shifts and fades each one by its distance from the stored
 * pager position.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/** The page titles in a row sliding with the pager; the shown page's title is centred. */
class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var position = 0f

    fun setTitles(titles: List<String>) {
        removeAllViews()
        for (title in titles) addView(TextView(context).apply { text = title; gravity = Gravity.CENTER })
        // New titles take the current position.
        setPosition(position)
    }

    fun setPosition(position: Float) {
        this.position = position
        for (i in 0 until childCount) {
            // Width 400, position 1.5: title 1 goes to -100 at alpha 0.5, and title 3 goes to 300
            // at alpha 0.
            getChildAt(i).translationX = (i - position) * width / 2f
            getChildAt(i).alpha = Math.max(0f, 1f - Math.abs(i - position))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Width is 0 before layout, so the offsets are redone once it is known.
        setPosition(position)
    }
}
