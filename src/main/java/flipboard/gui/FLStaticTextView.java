/*
 * A plain TextView subclass, inflatable from layout XML, with no behaviour of its own.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FLStaticTextView extends TextView {
    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
