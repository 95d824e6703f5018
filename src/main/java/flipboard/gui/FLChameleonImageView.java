package flipboard.gui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An icon tinted in one colour, changeable at run time. */
public class FLChameleonImageView extends ImageView {
    public FLChameleonImageView(Context context) {
        super(context);
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Tints the icon with the colour (an ARGB value). */
    public void setDefaultColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
