/*
 * A plain EditText subclass, inflatable from layout XML, with no behaviour of its own.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FLSearchEditText extends EditText {
    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
