package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.FlipComposeActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SectionHostActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager

object ActivityUtil {
    /** The legacy home (TOC, sections in place) when enabled, else the carousel. */
    @JvmStatic
    fun getHomeIntent(context: Context): Intent =
            if (FlipboardManager.instance.isLegacyHomeEnabled()) Intent(context, SectionHostActivity::class.java)
            else HomeCarouselActivity.createIntent(context, "home", null)

    /** Friends are found through the people search screen. */
    @JvmStatic
    fun openFindFriends(activity: Activity, uid: String, navFrom: String) {
        activity.startActivity(Intent(activity, SearchTabletActivity::class.java).putExtra("uid", uid).putExtra("nav_from", navFrom))
    }

    @JvmStatic
    fun createLaunchIntent(activity: Activity): Intent = Intent(activity, LaunchActivity::class.java)

    /** The compose screen, posting a message with the profile's link into the section. */
    @JvmStatic
    fun openFlipCompose(activity: Activity, profileSectionLink: String?, sectionId: String) {
        activity.startActivity(Intent(activity, FlipComposeActivity::class.java).putExtra("link", profileSectionLink).putExtra("section_id", sectionId))
    }
}
