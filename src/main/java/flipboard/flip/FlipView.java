package flipboard.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of an adapter one at a time. A vertical drag flips to the next or previous page;
 * dragging past the first or last page pulls in the header or footer view (over-flip).
 */
public class FlipView extends ViewGroup implements FlipViewInterface {

    public enum FLIP_STATE { IDLE, FLIPPING }

    public interface OnPageSelectedListener {
        void onPageSelected(int index, boolean fromUser);
    }

    public interface StateChangeListener {
        void onStateChanged(FLIP_STATE state);
    }

    public interface OnViewChangeListener {
        void onViewChanged(View newView, View removedView);
    }

    public interface OverFlipListener {
        void onOverFlip(float percent);

        void onOverFlipRelease(float percent);
    }

    /** Share of the height a drag must cover to flip the page. */
    private static final float FLIP_DISTANCE = 0.2f;

    private final List<OnPageSelectedListener> pageSelectedListeners = new ArrayList<>();
    private final List<StateChangeListener> stateListeners = new ArrayList<>();
    private final List<OnViewChangeListener> viewChangeListeners = new ArrayList<>();
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };
    private BaseAdapter adapter;
    private SparseArray<View> pageViews = new SparseArray<>();
    private View currentView;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private FLIP_STATE state = FLIP_STATE.IDLE;
    private View header;
    private OverFlipListener headerListener;
    private View footer;
    private OverFlipListener footerListener;
    private final int touchSlop;
    private float downY;
    private float dragDistance;
    private boolean dragging;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        pageSelectedListeners.add(listener);
    }

    public void setOnStateChangedListener(StateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnStateChangedListener(StateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        viewChangeListeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(0, limit);
        populate();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        adapter = newAdapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        populate();
    }

    public void setHeader(View view, OverFlipListener listener) {
        header = replaceEdgeView(header, view);
        headerListener = listener;
    }

    public void setFooter(View view, OverFlipListener listener) {
        footer = replaceEdgeView(footer, view);
        footerListener = listener;
    }

    private View replaceEdgeView(View old, View view) {
        if (old != null) {
            removeView(old);
        }
        if (view != null) {
            view.setVisibility(GONE);
            addView(view);
        }
        return view;
    }

    public FLIP_STATE getState() {
        return state;
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public View getCurrentView() {
        return currentView;
    }

    @Override
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    @Override
    public void setCurrentItem(int index, boolean smooth) {
        flipTo(index, false);
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Flips to a page: FLIPPING, page selected, then IDLE once the page shows. */
    private void flipTo(int index, boolean fromUser) {
        if (index < 0 || index >= count() || index == currentItem) {
            return;
        }
        if (state != FLIP_STATE.FLIPPING) {
            setState(FLIP_STATE.FLIPPING);
        }
        currentItem = index;
        populate();
        for (OnPageSelectedListener listener : new ArrayList<>(pageSelectedListeners)) {
            listener.onPageSelected(index, fromUser);
        }
        setState(FLIP_STATE.IDLE);
    }

    private void setState(FLIP_STATE newState) {
        state = newState;
        for (StateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onStateChanged(newState);
        }
    }

    /** Keeps the views of the current page and of offscreenPageLimit pages on each side. */
    private void populate() {
        int count = count();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        SparseArray<View> wanted = new SparseArray<>();
        if (count > 0) {
            int from = Math.max(0, currentItem - offscreenPageLimit);
            int to = Math.min(count - 1, currentItem + offscreenPageLimit);
            for (int i = from; i <= to; i++) {
                wanted.put(i, adapter.getView(i, pageViews.get(i), this));
            }
        }
        for (int i = 0; i < pageViews.size(); i++) {
            View old = pageViews.valueAt(i);
            if (wanted.indexOfValue(old) < 0 && old.getParent() == this) {
                removeView(old);
            }
        }
        for (int i = 0; i < wanted.size(); i++) {
            View view = wanted.valueAt(i);
            if (view.getParent() != this) {
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                addView(view, 0);
            }
            view.setVisibility(wanted.keyAt(i) == currentItem ? VISIBLE : INVISIBLE);
            view.setTranslationY(0);
        }
        pageViews = wanted;
        View oldView = currentView;
        currentView = wanted.get(currentItem);
        if (oldView != currentView) {
            for (OnViewChangeListener listener : new ArrayList<>(viewChangeListeners)) {
                listener.onViewChanged(currentView, oldView);
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(event.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragDistance = event.getY() - downY;
                if (!dragging && Math.abs(dragDistance) > touchSlop) {
                    dragging = true;
                    setState(FLIP_STATE.FLIPPING);
                }
                if (dragging) {
                    drag(dragDistance);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(dragDistance);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private float percent(float distance) {
        return getHeight() == 0 ? 0 : Math.abs(distance) / getHeight();
    }

    private boolean overFlipsHeader(float distance) {
        return distance > 0 && currentItem == 0 && header != null;
    }

    private boolean overFlipsFooter(float distance) {
        return distance < 0 && currentItem >= count() - 1 && footer != null;
    }

    private void drag(float distance) {
        if (overFlipsHeader(distance)) {
            header.setVisibility(VISIBLE);
            header.setTranslationY(distance - getHeight());
            if (headerListener != null) {
                headerListener.onOverFlip(percent(distance));
            }
        } else if (overFlipsFooter(distance)) {
            footer.setVisibility(VISIBLE);
            footer.setTranslationY(getHeight() + distance);
            if (footerListener != null) {
                footerListener.onOverFlip(percent(distance));
            }
        } else if (currentView != null) {
            currentView.setTranslationY(distance / 2);
        }
    }

    private void release(float distance) {
        if (currentView != null) {
            currentView.setTranslationY(0);
        }
        if (overFlipsHeader(distance)) {
            header.setVisibility(GONE);
            if (headerListener != null) {
                headerListener.onOverFlipRelease(percent(distance));
            }
        } else if (overFlipsFooter(distance)) {
            footer.setVisibility(GONE);
            if (footerListener != null) {
                footerListener.onOverFlipRelease(percent(distance));
            }
        } else if (percent(distance) > FLIP_DISTANCE) {
            int target = currentItem + (distance < 0 ? 1 : -1);
            if (target >= 0 && target < count()) {
                flipTo(target, true);
                return;
            }
        }
        setState(FLIP_STATE.IDLE);
    }
}
