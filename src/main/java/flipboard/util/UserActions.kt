package flipboard.util

import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlapNetwork
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/**
 * What the user can do to items and to other users from a section: flip an item into a magazine,
 * block or unblock a user, report a user.
 */
object UserActions {

    /** Lets the user pick one of their magazines and flips the item into it. */
    @JvmStatic
    fun flipInto(activity: FlipboardActivity, rootLayout: ViewGroup?, section: Section, item: FeedItem, navFrom: String) {
        activity.runOnUiThread {
            val magazines = FlipboardManager.instance.user.magazines.toList()
            if (magazines.isEmpty()) {
                ToastUtil.show(rootLayout, activity, R.string.user_actions_no_magazines, null)
                return@runOnUiThread
            }
            AlertDialog.Builder(activity)
                    .setTitle(R.string.section_menu_flip_into)
                    .setItems(magazines.map { it.title }.toTypedArray()) { _, which ->
                        val magazine = magazines[which]
                        request(activity, rootLayout, FlipboardManager.instance.flapClient.network
                                .flipInto(magazine.remoteid, item.sourceURL, item.title, section.feed.remoteid),
                                R.string.user_actions_flipped)
                    }
                    .show()
        }
    }

    /** Blocks the section's user, or unblocks them when they are blocked already. */
    @JvmStatic
    fun toggleBlockUser(section: Section, activity: FlipboardActivity) {
        FlipboardManager.instance.flapClient.network.toggleBlockUser(section.feed.userid)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    val text = when {
                        !result.success -> R.string.section_request_failed
                        result.blocked -> R.string.user_actions_blocked
                        else -> R.string.user_actions_unblocked
                    }
                    ToastUtil.show(activity.rootLayout, activity, text, null)
                }, { ToastUtil.show(activity.rootLayout, activity, R.string.section_request_failed, null) })
    }

    object ReportUser {
        /** Reports a user to the server. */
        @JvmStatic
        fun report(activity: FlipboardActivity, userid: String?, username: String?, section: Section) {
            request(activity, activity.rootLayout, FlipboardManager.instance.flapClient.network
                    .reportUser(userid, username, section.feed.remoteid), R.string.user_actions_reported)
        }
    }

    private fun request(activity: FlipboardActivity, container: ViewGroup?, call: Observable<out FlapNetwork.Result>, doneText: Int) {
        call.subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    ToastUtil.show(container, activity, if (result.success) doneText else R.string.section_request_failed, null)
                }, { ToastUtil.show(container, activity, R.string.section_request_failed, null) })
    }
}
