/*
 * Each scrub position flips the FlipView straight to that page, animated.
 */
package flipboard.gui.section

import flipboard.flip.FlipView

class ScrubberListener(private val flipView: FlipView) : SectionScrubber.OnScrubListener {
    override fun onScrubbed(position: Int) = flipView.setCurrentItem(position, true)
}
