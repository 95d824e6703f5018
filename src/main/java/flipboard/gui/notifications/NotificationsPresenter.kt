/*
 * Lists notification texts in a RecyclerView. Init starts one request for them on the IO scheduler
 * and, on the main thread, appends each batch and redraws. When markReadOnDismiss is set,
 * onDismissed sends the ids of those still unread to be marked read.
 */
package flipboard.gui.notifications

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlapNetwork
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo

/** The user's notifications from the server; with [markReadOnDismiss] closing marks them read. */
class NotificationsPresenter(activity: FlipboardActivity, private val markReadOnDismiss: Boolean) {
    private val items = mutableListOf<FlapNetwork.Notification>()
    private val network = FlipboardManager.instance.flap.client.network
    val contentView = RecyclerView(activity)

    init {
        contentView.layoutManager = LinearLayoutManager(activity)
        contentView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = items[position].text
            }

            override fun getItemCount() = items.size
        }
        network.getNotifications().subscribeOnIo().observeOnMain()
                .doOnNext { result ->
                    items.addAll(result.items.orEmpty().sortedByDescending { it.dateCreated })
                    contentView.adapter?.notifyDataSetChanged()
                }
                .subscribe(ObserverAdapter())
    }

    fun onDismissed() {
        val unread = items.filter { !it.read }.map { it.id }
        // Nothing is sent when the flag is off or all are read; the local read flags stay as they
        // were.
        if (markReadOnDismiss && unread.isNotEmpty()) network.markNotificationsRead(unread).subscribeOnIo().subscribe(ObserverAdapter())
    }
}
