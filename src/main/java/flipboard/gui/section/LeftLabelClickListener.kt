/*
 * A click flips the FlipView back to page 0, animated.
 */
package flipboard.gui.section

import android.view.View
import flipboard.flip.FlipView

class LeftLabelClickListener(private val flipView: FlipView) : View.OnClickListener {
    override fun onClick(view: View) = flipView.setCurrentItem(0, true)
}
