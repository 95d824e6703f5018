package flipboard.gui.board

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/** The profile sheet: the signed-in user's name and user name, then the titles of their magazines. */
class ProfileSheetView(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        val user = FlipboardManager.instance.user
        addView(TextView(context).apply {
            id = R.id.profile_sheet_name
            text = if (user.isAnonymous()) context.getString(R.string.profile_anonymous_name) else user.name
            textSize = 22f
        })
        if (!user.isAnonymous()) {
            addView(TextView(context).apply { text = "@" + user.username })
        }
        addView(TextView(context).apply {
            text = context.getString(R.string.profile_magazines_format, user.magazines.size)
        })
        for (magazine in user.magazines) {
            addView(TextView(context).apply { text = magazine.title })
        }
    }
}
