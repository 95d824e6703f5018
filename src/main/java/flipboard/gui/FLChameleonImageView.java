/*
 * An ImageView whose setDefaultColor tints with SRC_IN, which keeps the drawable's alpha shape but
 * paints every visible pixel that colour.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An icon tinted in one colour. */
public class FLChameleonImageView extends ImageView {
    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
