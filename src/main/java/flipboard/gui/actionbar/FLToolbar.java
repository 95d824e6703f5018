/*
 * A plain support-library Toolbar subclass, inflatable from layout XML, with no behaviour of its
 * own.
 */
package flipboard.gui.actionbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class FLToolbar extends Toolbar {
    public FLToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
