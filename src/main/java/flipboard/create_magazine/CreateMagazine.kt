package flipboard.create_magazine

const val RESULT_KEY_MAGAZINE_ID = "magazine_id"
/** The new magazine was added to the home carousel. */
const val RESULT_KEY_SHADOWING_ITEMS = "shadowing_items"
/** The caller should open the new magazine. */
const val RESULT_KEY_RAISED_MAGAZINE = "raised_magazine"
