package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo

/**
 * The board-creation page: a "custom board" tile, then one tile per topic offered by the server.
 * Tapping a tile hands its TopicInfo to [onTopicSelected].
 */
class BoardsRecyclerView(context: Context, private val onTopicSelected: (TopicInfo) -> Unit) : RecyclerView(context) {

    /** The tile that starts a custom board instead of a topic board. */
    class CustomBoardInfo(title: String) : TopicInfo() {
        init {
            this.title = title
        }
    }

    private val tiles = mutableListOf<TopicInfo>(CustomBoardInfo(context.getString(R.string.create_custom_board)))

    init {
        layoutManager = GridLayoutManager(context, 2)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val tile = TextView(parent.context).apply {
                    gravity = Gravity.CENTER
                    minHeight = resources.getDimensionPixelSize(R.dimen.board_tile_height)
                    setBackgroundResource(R.color.background_light)
                }
                tile.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                return object : RecyclerView.ViewHolder(tile) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val topic = tiles[position]
                (holder.itemView as TextView).text = topic.title
                holder.itemView.setOnClickListener { onTopicSelected(topic) }
            }

            override fun getItemCount(): Int = tiles.size
        }
        FlipboardManager.instance.flap.client.network.getTopics()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { result ->
                    result.topics?.let { topics ->
                        tiles.addAll(topics)
                        adapter?.notifyDataSetChanged()
                    }
                }
                .subscribe(ObserverAdapter())
    }
}
