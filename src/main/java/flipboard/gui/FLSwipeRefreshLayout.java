package flipboard.gui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/** Pull to refresh whose spinner can be placed below overlaying bars. */
public class FLSwipeRefreshLayout extends SwipeRefreshLayout {
    public FLSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FLSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The spinner starts at startPx and rests at endPx from the top while refreshing. */
    public void setRefreshIndicatorOffsets(int startPx, int endPx) {
        setProgressViewOffset(false, startPx, endPx);
    }
}
