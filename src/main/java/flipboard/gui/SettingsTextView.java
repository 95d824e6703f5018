package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view for a settings row's label or value. */
public class SettingsTextView extends TextView {
    public SettingsTextView(Context context) {
        super(context);
    }

    public SettingsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
