/*
 * Holds shared values for the home carousel: intent extra keys, navigation target names, the home
 * page index, and the last time the section list was refreshed. It also logs a usage event when
 * the board-creation page is viewed.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/** Page of the section with Section.DEFAULT_SECTION_ID. */
const val HOME_PAGE_POSITION = 0

const val EXTRA_NAV_FROM = "extra_nav_from"
const val EXTRA_SECTION_ID = "extra_section_id"
const val EXTRA_NAV_TARGET = "extra_nav_target"

const val TARGET_NOTIFICATIONS = "notifications"
const val TARGET_PROFILE = "profile"
const val TARGET_TOC = "toc"
const val TARGET_SECTION = "section"
const val TARGET_LAST_PAGE = "last_page"

/** Process-wide; the first launch refreshes. */
var lastSectionListRefreshTime: Long = Long.MIN_VALUE / 2

/**
 * Logs a viewed event in the general category with type board_creation.
 */
fun trackBoardCreationPageShown() {
    UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "board_creation")
            .submit()
}
