package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/** The home screen's pager: swipes can be switched off, and pages can be slid to with a callback. */
class HomeCarouselViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onTouchEvent(ev)

    /**
     * After [delayMillis], slides to [page] (clamped to the pages there are) and calls [onArrived]
     * once the pager rests there; at once when it is already there.
     */
    fun slidePageTo(page: Int, delayMillis: Long, onArrived: () -> Unit = {}) {
        postDelayed({
            val count = adapter?.count ?: 0
            val target = if (count == 0) 0 else page.coerceIn(0, count - 1)
            var done = false
            lateinit var listener: ViewPager.SimpleOnPageChangeListener
            val arrive = {
                if (!done) {
                    done = true
                    removeOnPageChangeListener(listener)
                    if (currentItem != target) setCurrentItem(target, false)
                    onArrived()
                }
            }
            listener = object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_IDLE && currentItem == target) arrive()
                }
            }
            if (currentItem == target) {
                arrive()
            } else {
                addOnPageChangeListener(listener)
                setCurrentItem(target, true)
                // No scroll runs when the pager is not laid out or not drawn; it then arrives now
                // or after the usual slide time at the latest.
                if (width == 0) arrive() else postDelayed({ arrive() }, SLIDE_TIMEOUT_MILLIS)
            }
        }, delayMillis)
    }

    companion object {
        private const val SLIDE_TIMEOUT_MILLIS = 700L
    }
}
