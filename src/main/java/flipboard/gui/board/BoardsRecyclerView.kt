/*
 * A two-column grid that always starts with a CustomBoardInfo tile whose title comes from
 * resources. Topics fetched from the network are appended on the main thread once they arrive.
 * Each tile is a bare TextView showing its title, and a tap hands that tile's TopicInfo to
 * onTopicSelected.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo

/** The board-creation page: a custom-board tile, then the server's topics. */
class BoardsRecyclerView(context: Context, private val onTopicSelected: (TopicInfo) -> Unit) : RecyclerView(context) {

    /**
     * This subtype adds no members and marks the custom-board tile so it can be told apart from
     * server topics by type.
     */
    class CustomBoardInfo : TopicInfo()

    private val tiles = mutableListOf<TopicInfo>(CustomBoardInfo().apply { title = context.getString(R.string.create_custom_board) })

    init {
        layoutManager = GridLayoutManager(context, 2)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // minHeight here is 200 raw pixels, not dp.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(TextView(parent.context).apply { minHeight = 200 }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = tiles[position].title
                // The position is captured at bind time. tiles only ever grows by appending, so a
                // bound index still points at the same tile.
                holder.itemView.setOnClickListener { onTopicSelected(tiles[position]) }
            }

            override fun getItemCount() = tiles.size
        }
        FlipboardManager.instance.flap.client.network.getTopics()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { result ->
                    tiles.addAll(result.topics.orEmpty())
                    // A full refresh rebinds every tile, including the custom tile at index 0.
                    adapter?.notifyDataSetChanged()
                }
                .subscribe(ObserverAdapter())
    }
}
