package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows a loaded image, cropped to fill the view. */
public class FLMediaView extends ImageView {
    public FLMediaView(Context context) {
        this(context, null);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Drops the image shown, e.g. before a recycled view is bound again. */
    public void clear() {
        setImageDrawable(null);
    }
}
