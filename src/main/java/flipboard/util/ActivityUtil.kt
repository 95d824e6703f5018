package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SectionHostActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager

/** Intents for the app's main screens. */
object ActivityUtil {
    /** The home screen in use: the legacy home (TOC + section) when enabled, else the carousel. */
    @JvmStatic
    fun getHomeIntent(context: Context): Intent =
            if (FlipboardManager.instance.isLegacyHomeEnabled()) Intent(context, SectionHostActivity::class.java)
            else HomeCarouselActivity.createIntent(context, "home", null)

    /** Finding friends is a people search: opens the search screen. */
    @JvmStatic
    fun openFindFriends(activity: Activity, uid: String, navFrom: String) {
        activity.startActivity(Intent(activity, SearchTabletActivity::class.java)
                .putExtra("uid", uid)
                .putExtra("nav_from", navFrom))
    }

    /** Starts the app again from its launcher screen. */
    @JvmStatic
    fun createLaunchIntent(activity: Activity): Intent = Intent(activity, LaunchActivity::class.java)

    /** Offers the profile's link to a compose/share screen of the user's choice. */
    @JvmStatic
    fun openFlipCompose(activity: Activity, profileSectionLink: String?, sectionId: String) {
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, profileSectionLink ?: "")
                .putExtra("section_id", sectionId)
        activity.startActivity(Intent.createChooser(send, null))
    }
}
