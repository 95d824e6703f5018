package flipboard.gui.board

import android.app.Activity
import android.support.v7.app.AlertDialog
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent

/**
 * Lets the user pick which of the topics the content guide offers for a new board it should
 * follow besides its own, and saves the pick on the server. [onDone] runs exactly once, however the user leaves.
 */
object BoardPersonalizer {
    @JvmStatic
    fun personalize(activity: Activity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
        var done = false
        val finish = {
            if (!done) {
                done = true
                section.personalizeOnOpen = false
                onDone()
            }
        }
        val client = FlipboardManager.instance.flap.client
        client.getContentGuide(section.tocSection.remoteid)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { guide ->
                    val topics = guide.groups.orEmpty().filter { it.groupid != "publishers" }.flatMap { it.sections.orEmpty() }
                    if (topics.isEmpty() || activity.isFinishing) {
                        finish()
                        return@doOnNext
                    }
                    val checked = BooleanArray(topics.size)
                    val dialog = AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.personalize_board_title_format, section.getTitle()))
                            .setMultiChoiceItems(topics.map { it.title }.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
                            .setPositiveButton(R.string.done_button) { _, _ ->
                                val picked = topics.filterIndexed { i, _ -> checked[i] }.map { it.remoteid }
                                if (picked.isEmpty()) return@setPositiveButton
                                UsageEvent.create(UsageEvent.EventAction.select, UsageEvent.EventCategory.section)
                                        .set(UsageEvent.CommonEventData.method, method.name)
                                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                        .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                                        .set(UsageEvent.CommonEventData.number_items, picked.size)
                                        .submit()
                                client.network.updateBoard(section.tocSection.remoteid, listOfNotNull(section.tocSection.rootTopic) + picked)
                                        .subscribeOnIo()
                                        .subscribe(ObserverAdapter())
                            }
                            .setNegativeButton(R.string.not_now_button, null)
                            .create()
                    dialog.setOnDismissListener { finish() }
                    dialog.show()
                }
                .doOnError { finish() }
                .subscribe(ObserverAdapter())
    }
}
