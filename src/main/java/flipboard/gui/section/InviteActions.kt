package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ToastUtil

/**
 * Joining a magazine as a contributor through an invite, and leaving it.
 */
object InviteActions {

    /** Accepts the invite on the server, then reloads the user's sections. */
    @JvmStatic
    fun acceptInvite(activity: FlipboardActivity, section: Section, invite: Section.Invite) {
        FlipboardManager.instance.flapClient.network.acceptInvite(section.feed.remoteid, invite.token)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    if (result.success) {
                        ToastUtil.show(activity.rootLayout, activity, R.string.section_invite_accepted, null)
                        FlipboardManager.instance.flapClient.refreshUserState().subscribeOnIo().subscribe({}, {})
                    } else {
                        ToastUtil.show(activity.rootLayout, activity, R.string.section_request_failed, null)
                    }
                }, { ToastUtil.show(activity.rootLayout, activity, R.string.section_request_failed, null) })
    }

    /** Takes the signed-in user off the magazine's contributors. */
    @JvmStatic
    fun removeSelfAsContributor(activity: FlipboardActivity, section: Section) {
        val manager = FlipboardManager.instance
        manager.flapService.removeContributor(section.feed.remoteid, manager.user.uid, object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                activity.runOnUiThread {
                    ToastUtil.show(activity.rootLayout, activity, R.string.section_removed_as_contributor, null)
                }
            }

            override fun onError(error: String) {
                activity.runOnUiThread {
                    ToastUtil.show(activity.rootLayout, activity, R.string.section_request_failed, null)
                }
            }
        })
    }
}
