/*
 * Fetches the board's content guide on an IO thread, then on the main thread shows a multi-choice
 * dialog of the sections in the guide's "topics" groups. Confirming with at least one pick logs a
 * select event and sends the root topic plus the picks to updateBoard. Confirming with none sends
 * nothing. Every outcome ends in finish, which clears personalizeOnOpen and then calls onDone.
 */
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

/** Picks more topics for a new board from its content guide; [onDone] runs once on every exit. */
object BoardPersonalizer {
    fun personalize(activity: Activity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
        // This flag lets finish act only on its first call, whichever path reaches it.
        var done = false
        val finish = {
            if (!done) {
                done = true
                section.personalizeOnOpen = false
                onDone()
            }
        }
        val client = FlipboardManager.instance.flap.client
        // If the guide fails to load, no dialog appears and doOnError calls finish directly, so
        // onDone still runs.
        client.getContentGuide(section.tocSection.remoteid)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { guide ->
                    val topics = guide.groups.orEmpty().filter { it.groupid == "topics" }.flatMap { it.sections.orEmpty() }
                    // Holds one flag per topic, indexed as in topics, and the item listener flips
                    // the flag as each box is toggled.
                    val checked = BooleanArray(topics.size)
                    val dialog = AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.personalize_board_format, section.getTitle()))
                            .setMultiChoiceItems(topics.map { it.title }.toTypedArray(), checked) { _, i, isChecked -> checked[i] = isChecked }
                            .setPositiveButton(R.string.hint_flip_directions_dismiss) { _, _ ->
                                val picked = topics.filterIndexed { i, _ -> checked[i] }.map { it.remoteid }
                                // Picks keep list order. For topics A, B and C with B and C
                                // checked, the result is [B.id, C.id].
                                if (picked.isNotEmpty()) {
                                    UsageEvent.create(UsageEvent.EventAction.select, UsageEvent.EventCategory.section)
                                            .set(UsageEvent.CommonEventData.method, method.name)
                                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                            .submit()
                                    // The root topic, when present, comes first: root R with picks
                                    // [B, C] sends [R, B, C]. The response is ignored.
                                    client.network.updateBoard(section.tocSection.remoteid, listOfNotNull(section.tocSection.rootTopic) + picked)
                                            .subscribeOnIo().subscribe(ObserverAdapter())
                                }
                            }
                            .setNegativeButton(R.string.not_now_button, null)
                            .create()
                    // Confirming, declining and the back key all close the dialog, so this
                    // listener is where finish runs in each of those cases.
                    dialog.setOnDismissListener { finish() }
                    dialog.show()
                }
                .doOnError { finish() }
                .subscribe(ObserverAdapter())
    }
}
