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

/** A tile of the sections grid: the section's image over a placeholder colour, and its title. */
class TocGridTile(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val imageView: FLMediaView by lazy { findViewById<FLMediaView>(R.id.toc_grid_tile_image) }

    /** A colour resource id. */
    var placeholderColor: Int = 0
        set(value) {
            field = value
            imageView.setBackgroundColor(ContextCompat.getColor(context, value))
        }

    fun setSection(section: Section) {
        findViewById<TextView>(R.id.toc_grid_tile_title).text = section.getTitle()
        section.tocSection.imageUrl?.let { ImageLoader.with(context).load(it).intoMediaView(imageView) }
    }
}
