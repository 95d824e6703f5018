package flipboard.create_magazine

/** Result extras of [CreateMagazineActivity]. */
const val RESULT_KEY_MAGAZINE_ID = "result_key_magazine_id"
/** True when the new magazine was also added to the home carousel. */
const val RESULT_KEY_SHADOWING_ITEMS = "result_key_shadowing_items"
/** True when the caller should open the new magazine. */
const val RESULT_KEY_RAISED_MAGAZINE = "result_key_raised_magazine"
