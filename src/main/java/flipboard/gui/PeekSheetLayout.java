package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet over the activity's content. A sheet view is shown pulled up by the peek
 * translation (its visible height); a translation of at least the layout's height shows it fully,
 * also when set before the first layout. A tap outside the sheet dismisses it.
 */
public class PeekSheetLayout extends FrameLayout {

    /** Applies extra effects to the sheet view as its visible height changes. */
    public interface ViewTransformer {
        void transformView(float translation, float maxTranslation, View sheetView);
    }

    public interface OnSheetDismissedListener {
        void onDismissed(PeekSheetLayout sheetLayout);
    }

    private View sheetView;
    private ViewTransformer transformer;
    private float peekTranslation;
    private boolean fullyExpanded;
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();

    public PeekSheetLayout(Context context) {
        super(context);
        setVisibility(INVISIBLE);
        setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    /** Sets how far up the sheet is pulled, in px. */
    public void setPeekSheetTranslation(float translation) {
        peekTranslation = translation;
        fullyExpanded = translation >= getHeight();
        applyTranslation();
    }

    /** Shows the view as the sheet (replacing any shown one) at the current peek translation. */
    public void showWithSheetView(View view, ViewTransformer viewTransformer) {
        if (sheetView != null) {
            dismissSheet();
        }
        sheetView = view;
        transformer = viewTransformer;
        view.setClickable(true);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
        addView(view, params);
        setVisibility(VISIBLE);
        applyTranslation();
    }

    /** Called once when the sheet shown now is dismissed. */
    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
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
        transformer = null;
        setVisibility(INVISIBLE);
        List<OnSheetDismissedListener> listeners = new ArrayList<>(dismissedListeners);
        dismissedListeners.clear();
        for (OnSheetDismissedListener listener : listeners) {
            listener.onDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyTranslation();
    }

    private void applyTranslation() {
        if (sheetView == null) {
            return;
        }
        float max = getHeight();
        float shown = fullyExpanded ? max : Math.min(peekTranslation, max);
        float sheetHeight = sheetView.getHeight() > 0 ? sheetView.getHeight() : max;
        sheetView.setTranslationY(Math.max(0f, sheetHeight - shown));
        if (transformer != null) {
            transformer.transformView(shown, max, sheetView);
        }
    }
}
