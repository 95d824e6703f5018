package flipboard.gui.board

import flipboard.service.Section

/** One page of the home carousel: a section, or the board-creation page at the end. */
sealed class HomeCarouselPage {
    object CreateBoard : HomeCarouselPage()
    class SectionItem(val section: Section) : HomeCarouselPage()
}
