package flipboard.flip;

import android.view.View;

/**
 * What the section screen needs from a view that shows one page at a time.
 */
public interface FlipViewInterface {
    int getWidth();

    int getHeight();

    int getCurrentItem();

    View getCurrentView();

    void setCurrentItem(int index);

    void setCurrentItem(int index, boolean smooth);
}
