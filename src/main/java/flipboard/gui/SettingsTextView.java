/*
 * A plain TextView subclass for settings layouts, inflatable from XML, with no behaviour of its
 * own.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SettingsTextView extends TextView {
    public SettingsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
