package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * A bar under a tablet's flip view: a left label (first page), a track to drag to a page, and a
 * right label (last page, showing the number of pages).
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnScrubListener {
        fun onScrubbed(position: Int)
    }

    private val leftLabel = TextView(context)
    private val track = SeekBar(context)
    private val rightLabel = TextView(context)
    private var scrubListener: OnScrubListener? = null

    var position: Int
        get() = track.progress
        set(value) {
            track.progress = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        leftLabel.text = "1"
        addView(leftLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(track, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        track.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    scrubListener?.onScrubbed(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    fun setScrubberListener(listener: OnScrubListener) {
        scrubListener = listener
    }

    fun setLeftLabelClick(listener: OnClickListener) {
        leftLabel.setOnClickListener(listener)
    }

    fun setRightLabelClick(listener: OnClickListener) {
        rightLabel.setOnClickListener(listener)
    }

    fun setNumberOfPages(count: Int) {
        track.max = Math.max(0, count - 1)
        rightLabel.text = count.toString()
    }
}
