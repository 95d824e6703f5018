package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = scrollEnabled && super.onTouchEvent(ev)

    /** After the delay, slides to the page (clamped) and calls onArrived once it rests there. */
    fun slidePageTo(page: Int, delayMillis: Long, onArrived: () -> Unit = {}) {
        postDelayed({
            val target = page.coerceIn(0, maxOf(0, (adapter?.count ?: 0) - 1))
            var done = false
            val listener = object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == SCROLL_STATE_IDLE) arrive()
                }

                fun arrive() {
                    if (done) return
                    done = true
                    removeOnPageChangeListener(this)
                    setCurrentItem(target, false)
                    onArrived()
                }
            }
            val there = currentItem == target
            addOnPageChangeListener(listener)
            setCurrentItem(target, true)
            // No scroll runs when already there or not laid out; an undrawn one arrives after the slide time.
            if (there || width == 0) listener.arrive() else postDelayed({ listener.arrive() }, 700)
        }, delayMillis)
    }
}
