/*
 * A SwipeRefreshLayout whose setRefreshIndicatorOffsets sets the spinner's start and end positions
 * in pixels, without scaling the spinner in.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class FLSwipeRefreshLayout extends SwipeRefreshLayout {
    public FLSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshIndicatorOffsets(int startPx, int endPx) {
        setProgressViewOffset(false, startPx, endPx);
    }
}
