/*
 * Two page kinds: one holding a section, or the board-creation singleton.
 */
package flipboard.gui.board

import flipboard.service.Section

sealed class HomeCarouselPage {
    object CreateBoard : HomeCarouselPage()
    class SectionItem(val section: Section) : HomeCarouselPage()
}
