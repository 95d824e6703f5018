/*
 * Builds, once in init, a vertical stack of text rows read from the signed-in user: name first,
 * magazine titles last.
 */
package flipboard.gui.board

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/** The signed-in user's name and user name, then their magazines. */
class ProfileSheetView(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        val user = FlipboardManager.instance.user
        // A null name falls back to the profile header string.
        addView(TextView(context).apply { id = R.id.profile_sheet_name; text = user.name ?: context.getString(R.string.home_header_profile) })
        // No user name, no row.
        user.username?.let { name -> addView(TextView(context).apply { text = "@$name" }) }
        for (magazine in user.magazines) addView(TextView(context).apply { text = magazine.title })
    }
}
