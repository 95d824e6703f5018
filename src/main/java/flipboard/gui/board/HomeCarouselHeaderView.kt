/*
 * Builds seven text buttons in a LinearLayout, which is horizontal by default. Each button is
 * added to the layout as its property is initialised. Click setters wrap each listener so that a
 * tap does nothing while the header view is disabled. The profile button shows the current user's
 * name and is refreshed on every attach.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/** Logo, the user's name (profile) and buttons; while disabled no button fires. */
class HomeCarouselHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Initializer order sets the on-screen order: logo, profile, search, notifications, toc, find
     * friends, settings.
     */
    private val logo = button(R.string.home_header_logo)
    private val profile = button(R.string.home_header_profile)
    private val search = button(R.string.home_header_search)
    private val notifications = button(R.string.home_header_notifications)
    private val toc = button(R.string.home_header_toc)
    private val findFriends = button(R.string.home_header_find_friends)
    private val settings = button(R.string.home_header_settings)

    private fun button(textRes: Int) = TextView(context).also {
        it.setText(textRes)
        // Padding is 12 raw pixels on each side, not dp.
        it.setPadding(12, 12, 12, 12)
        addView(it)
    }

    /**
     * Checks the header's isEnabled at click time, not the button's, so disabling the header
     * blocks all seven buttons at once.
     */
    private fun TextView.onTap(listener: () -> Unit) = setOnClickListener { if (this@HomeCarouselHeaderView.isEnabled) listener() }

    fun setLogoClickListener(listener: () -> Unit) = logo.onTap(listener)
    fun setSearchClickListener(listener: () -> Unit) = search.onTap(listener)
    fun setNotificationsClickListener(listener: () -> Unit) = notifications.onTap(listener)
    fun setTocClickListener(listener: () -> Unit) = toc.onTap(listener)
    fun setFindFriendsClickListener(listener: () -> Unit) = findFriends.onTap(listener)
    fun setSettingsClickListener(listener: () -> Unit) = settings.onTap(listener)
    fun setProfileClickListener(listener: () -> Unit) = profile.onTap(listener)

    fun refreshProfile(context: Context) {
        // A null user name falls back to the fixed profile label.
        profile.text = FlipboardManager.instance.user.name ?: context.getString(R.string.home_header_profile)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Refreshing on attach picks up a name change made while the view was detached.
        refreshProfile(context)
    }
}
