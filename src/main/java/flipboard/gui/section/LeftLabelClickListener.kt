package flipboard.gui.section

import android.view.View
import flipboard.flip.FlipView

/**
 * The scrubber's left label goes back to the first page.
 */
class LeftLabelClickListener(private val flipView: FlipView) : View.OnClickListener {
    override fun onClick(view: View) {
        flipView.setCurrentItem(0, true)
    }
}
