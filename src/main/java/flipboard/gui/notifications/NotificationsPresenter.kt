package flipboard.gui.notifications

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlapNetwork
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import rx.Subscription

/**
 * The user's notifications from the server, newest first. With [markReadOnDismiss] the unread ones
 * are marked read on the server when the sheet closes.
 */
class NotificationsPresenter(activity: FlipboardActivity, private val markReadOnDismiss: Boolean) {
    private val items = mutableListOf<FlapNetwork.Notification>()
    private val emptyView = TextView(activity).apply { setText(R.string.loading) }
    private val list = RecyclerView(activity)
    val contentView: View = android.widget.FrameLayout(activity).apply {
        addView(list)
        addView(emptyView)
    }
    private val subscription: Subscription

    init {
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                    object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 24, 24, 24) }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                (holder.itemView as TextView).text = item.text
                holder.itemView.alpha = if (item.read) 0.6f else 1f
            }

            override fun getItemCount(): Int = items.size
        }
        subscription = FlipboardManager.instance.flap.client.network.getNotifications()
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    items.clear()
                    result.items?.let { loaded -> items.addAll(loaded.sortedByDescending { it.dateCreated }) }
                    list.adapter?.notifyDataSetChanged()
                    emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    emptyView.setText(R.string.no_notifications)
                }, {
                    emptyView.setText(R.string.please_try_again_later)
                })
    }

    fun onDismissed() {
        subscription.unsubscribe()
        val unread = items.filter { !it.read }.map { it.id }
        if (markReadOnDismiss && unread.isNotEmpty()) {
            FlipboardManager.instance.flap.client.network.markNotificationsRead(unread)
                    .subscribeOnIo()
                    .subscribe(ObserverAdapter())
        }
    }
}
