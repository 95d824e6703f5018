/*
 * An ImageView whose clear empties it by setting a null drawable.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FLMediaView extends ImageView {
    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        setImageDrawable(null);
    }
}
