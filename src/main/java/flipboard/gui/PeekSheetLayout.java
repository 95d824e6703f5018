/*
 * Hosts one sheet view at a time, placed at the bottom over a translucent black layer that is
 * invisible while no sheet shows. The caller sets how much of the sheet shows with
 * setPeekSheetTranslation. applyTranslation turns that amount into the sheet's translationY and
 * passes it to the sheet's ViewTransformer, and it runs again after every layout.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet over the content, pulled up by the peek translation (px); a translation of at least
 * the height shows it fully, also when set before layout. A tap outside dismisses it.
 */
public class PeekSheetLayout extends FrameLayout {
    public interface ViewTransformer {
        void transformView(float translation, float maxTranslation, View sheetView);
    }

    public interface OnSheetDismissedListener {
        void onDismissed(PeekSheetLayout sheetLayout);
    }

    private View sheetView;
    private ViewTransformer transformer;
    private float translation;
    /**
     * Set only by setPeekSheetTranslation. Before layout getHeight is 0, so any non-negative
     * translation counts as expanded.
     */
    private boolean expanded;
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();

    public PeekSheetLayout(Context context) {
        super(context);
        setVisibility(INVISIBLE);
        setBackgroundColor(0x80000000);
        // This fires only for taps on the layout itself, because showWithSheetView makes the sheet
        // clickable so it consumes its own taps.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    public void setPeekSheetTranslation(float translation) {
        this.translation = translation;
        expanded = translation >= getHeight();
        applyTranslation();
    }

    public void showWithSheetView(View view, ViewTransformer viewTransformer) {
        // Any previous sheet is dismissed first, firing its listeners, so this method never leaves
        // two sheets attached.
        dismissSheet();
        sheetView = view;
        transformer = viewTransformer;
        view.setClickable(true);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The sheet keeps its own width and height when it has layout params, otherwise it fills
        // the layout. Bottom gravity pins it to the lower edge.
        addView(view, new LayoutParams(lp != null ? lp.width : LayoutParams.MATCH_PARENT, lp != null ? lp.height : LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        setVisibility(VISIBLE);
        applyTranslation();
    }

    /** Called once, when the sheet shown now is dismissed. */
    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        // Listeners stay registered until the next dismissSheet, which clears them. A listener
        // added while sheet A shows therefore fires when A is replaced by a new sheet.
        dismissedListeners.add(listener);
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        sheetView = null;
        setVisibility(INVISIBLE);
        // The list is copied and cleared before calling out, so a listener that registers another
        // listener or shows a new sheet leaves this loop unchanged.
        List<OnSheetDismissedListener> listeners = new ArrayList<>(dismissedListeners);
        dismissedListeners.clear();
        for (OnSheetDismissedListener listener : listeners) {
            listener.onDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplied after each layout because applyTranslation reads getHeight and the sheet's
        // height, and both are 0 before the first layout.
        applyTranslation();
    }

    private void applyTranslation() {
        if (sheetView != null) {
            float max = getHeight();
            // Take a 1000px layout, a 400px sheet and a translation of 150. shown is 150 and
            // translationY is 250, so 150px of the sheet peeks up. When expanded, shown is 1000
            // and translationY clamps to 0.
            float shown = expanded ? max : Math.min(translation, max);
            // While the sheet is still unmeasured its height reads 0, so the layout height is used
            // instead and the sheet starts pushed fully out of view.
            sheetView.setTranslationY(Math.max(0f, (sheetView.getHeight() > 0 ? sheetView.getHeight() : max) - shown));
            // transformer is dereferenced without a check, so showWithSheetView must be given a
            // non-null transformer.
            transformer.transformView(shown, max, sheetView);
        }
    }
}
