/*
 * Each action sends one server call through request, which subscribes on the io scheduler,
 * observes on the main thread and toasts section_done or section_failed; the network client is
 * looked up on every use.
 */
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

/** Flipping an item into a magazine, blocking and reporting users: server calls that toast their result. */
object UserActions {
    private val network get() = FlipboardManager.instance.flapClient.network

    /** Flips the item into the magazine the user picks from theirs. */
    fun flipInto(activity: FlipboardActivity, rootLayout: ViewGroup?, section: Section, item: FeedItem, navFrom: String) = activity.runOnUiThread {
        // Titles and remote ids come from this one list, so the picked index matches the magazine.
        val magazines = FlipboardManager.instance.user.magazines
        AlertDialog.Builder(activity).setItems(magazines.map { it.title }.toTypedArray()) { _, which ->
            request(activity, network.flipInto(magazines[which].remoteid, item.sourceURL, item.title, section.feed.remoteid))
        }.show()
    }

    fun toggleBlockUser(section: Section, activity: FlipboardActivity) = request(activity, network.toggleBlockUser(section.feed.userid))

    object ReportUser {
        fun report(activity: FlipboardActivity, userid: String?, username: String?, section: Section) =
                request(activity, network.reportUser(userid, username, section.feed.remoteid))
    }

    /**
     * onSuccess runs only for a result with success true, before the toast; a thrown error or
     * success false toasts failure.
     */
    fun <T : FlapNetwork.Result> request(activity: FlipboardActivity, call: Observable<T>, onSuccess: (T) -> Unit = {}) {
        call.subscribeOnIo().observeOnMain().subscribe({ result ->
            if (result.success) onSuccess(result)
            // With no rootLayout, ToastUtil falls back to a system toast.
            ToastUtil.show(activity.rootLayout, activity, if (result.success) R.string.section_done else R.string.section_failed, null)
        }, { ToastUtil.show(activity.rootLayout, activity, R.string.section_failed, null) })
    }
}
