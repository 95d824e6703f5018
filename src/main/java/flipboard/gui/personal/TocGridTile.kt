package flipboard.gui.personal

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * One tile of the sections grid: the section's image over a placeholder colour, and its title.
 */
class TocGridTile(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val imageView: FLMediaView by lazy { findViewById<FLMediaView>(R.id.toc_grid_tile_image) }
    private val titleView: TextView by lazy { findViewById<TextView>(R.id.toc_grid_tile_title) }

    /** A colour resource id, shown behind the image until it loads. */
    var placeholderColor: Int = 0
        set(value) {
            field = value
            imageView.setBackgroundColor(ContextCompat.getColor(context, value))
        }

    fun setSection(section: Section) {
        titleView.text = section.getTitle()
        val imageUrl = section.tocSection.imageUrl
        if (imageUrl != null) {
            ImageLoader.with(context).load(imageUrl).intoMediaView(imageView)
        }
    }
}
