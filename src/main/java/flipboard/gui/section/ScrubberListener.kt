package flipboard.gui.section

import flipboard.flip.FlipView

/**
 * Flips the flip view to the page the scrubber was dragged to.
 */
class ScrubberListener(private val flipView: FlipView) : SectionScrubber.OnScrubListener {
    override fun onScrubbed(position: Int) {
        flipView.setCurrentItem(position, true)
    }
}
