/*
 * Shows a page bar: a label "1", a seek bar that fills the remaining width, and a label with the
 * page count. Only drags by the user reach the scrub listener, as zero-based page positions.
 * setNumberOfPages sets the bar's range and the right label together.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/** A tablet's page bar: left label (first page), a track to drag to a page, right label (page count, last page). */
class SectionScrubber(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface OnScrubListener {
        fun onScrubbed(position: Int)
    }

    private val left = TextView(context).apply { text = "1" }
    private val track = SeekBar(context)
    private val right = TextView(context)
    /**
     * Zero-based page index, the same value as the seek bar's progress.
     */
    var position: Int
        get() = track.progress
        set(value) {
            track.progress = value
        }

    init {
        addView(left)
        addView(track, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(right)
    }

    fun setScrubberListener(listener: OnScrubListener) = track.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Setting position in code does not call the listener.
            if (fromUser) listener.onScrubbed(progress)
        }

        override fun onStartTrackingTouch(bar: SeekBar) {}

        override fun onStopTrackingTouch(bar: SeekBar) {}
    })

    fun setLeftLabelClick(listener: OnClickListener) = left.setOnClickListener(listener)

    fun setRightLabelClick(listener: OnClickListener) = right.setOnClickListener(listener)

    fun setNumberOfPages(count: Int) {
        // A count of 10 allows positions 0 to 9.
        track.max = count - 1
        right.text = count.toString()
    }
}
