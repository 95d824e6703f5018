/*
 * Declares a paged view's size, its current item and view, and jumps to an item, smooth or not.
 */
package flipboard.flip;

import android.view.View;

public interface FlipViewInterface {
    int getWidth();

    int getHeight();

    int getCurrentItem();

    View getCurrentView();

    void setCurrentItem(int index);

    void setCurrentItem(int index, boolean smooth);
}
