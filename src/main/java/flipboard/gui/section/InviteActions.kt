/*
 * Two magazine membership actions. acceptInvite sends the invite token through UserActions.request
 * with a user sync as follow-up. removeSelfAsContributor asks the service to remove the current
 * user's uid and reports the outcome with a toast.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ToastUtil
import flipboard.util.UserActions

/** Joining a magazine through an invite, and leaving it as a contributor. */
object InviteActions {
    fun acceptInvite(activity: FlipboardActivity, section: Section, invite: Section.Invite) =
            UserActions.request(activity, FlipboardManager.instance.flapClient.network.acceptInvite(section.feed.remoteid, invite.token)) {
                FlipboardManager.instance.user.sync(null)
            }

    fun removeSelfAsContributor(activity: FlipboardActivity, section: Section) {
        val manager = FlipboardManager.instance
        manager.flapService.removeContributor(section.feed.remoteid, manager.user.uid, object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = toast(R.string.section_done)

            override fun onError(error: String) = toast(R.string.section_failed)

            // runOnUiThread puts the toast on the UI thread whichever thread the callback arrives
            // on; done and failed use the same path.
            fun toast(text: Int) = activity.runOnUiThread { ToastUtil.show(activity.rootLayout, activity, text, null) }
        })
    }
}
