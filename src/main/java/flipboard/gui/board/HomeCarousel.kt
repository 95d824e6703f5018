package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/** Page index of the section with Section.DEFAULT_SECTION_ID: sections start at page 0. */
const val HOME_PAGE_POSITION = 0

const val EXTRA_NAV_FROM = "extra_nav_from"
const val EXTRA_SECTION_ID = "extra_section_id"
const val EXTRA_NAV_TARGET = "extra_nav_target"

const val TARGET_NOTIFICATIONS = "target_notifications"
const val TARGET_PROFILE = "target_profile"
const val TARGET_TOC = "target_toc"
const val TARGET_SECTION = "target_section"
const val TARGET_LAST_PAGE = "target_last_page"

/** Process-wide, so the 15-minute limit holds across activity instances; the first launch refreshes. */
var lastSectionListRefreshTime: Long = Long.MIN_VALUE / 2

fun trackBoardCreationPageShown() {
    UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "board_creation")
            .set(UsageEvent.CommonEventData.nav_from, "home_carousel")
            .submit()
}
