package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * The carousel's header: logo, the signed-in user's name, and buttons for search, notifications,
 * the TOC, find friends, settings and the profile. While disabled no button fires.
 */
class HomeCarouselHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val logo = button(R.string.home_header_logo)
    private val profileName = button(0)
    private val search = button(R.string.home_header_search)
    private val notifications = button(R.string.home_header_notifications)
    private val toc = button(R.string.home_header_toc)
    private val findFriends = button(R.string.home_header_find_friends)
    private val settings = button(R.string.home_header_settings)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun button(textRes: Int): TextView = TextView(context).also {
        if (textRes != 0) it.setText(textRes)
        it.id = View.generateViewId()
        it.setPadding(12, 12, 12, 12)
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private fun TextView.onTap(listener: () -> Unit) = setOnClickListener { if (this@HomeCarouselHeaderView.isEnabled) listener() }

    fun setLogoClickListener(listener: () -> Unit) = logo.onTap(listener)
    fun setSearchClickListener(listener: () -> Unit) = search.onTap(listener)
    fun setNotificationsClickListener(listener: () -> Unit) = notifications.onTap(listener)
    fun setTocClickListener(listener: () -> Unit) = toc.onTap(listener)
    fun setFindFriendsClickListener(listener: () -> Unit) = findFriends.onTap(listener)
    fun setSettingsClickListener(listener: () -> Unit) = settings.onTap(listener)
    fun setProfileClickListener(listener: () -> Unit) = profileName.onTap(listener)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        for (i in 0 until childCount) getChildAt(i).isEnabled = enabled
    }

    /** Shows the signed-in user's name (or the sign-in label) after a login or at start. */
    fun refreshProfile(context: Context) {
        val user = FlipboardManager.instance.user
        profileName.text = if (user.isAnonymous()) context.getString(R.string.home_header_profile) else user.name ?: context.getString(R.string.home_header_profile)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshProfile(context)
    }
}
