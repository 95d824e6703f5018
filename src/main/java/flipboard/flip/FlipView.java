/*
 * Stacks an adapter's pages full-size on top of each other and shows only the current one, keeping
 * views for up to limit pages on each side attached. populate is the one place that syncs children
 * with the adapter and the current index; it runs on setAdapter, on data changes and on page
 * changes. Vertical drags of more than 20 px are taken from children. Releasing past a fifth of
 * the height moves one page, while dragging beyond the first or last page slides in the header or
 * footer and reports the fraction dragged. Listeners hear page selection, IDLE/FLIPPING changes
 * and swaps of the current view.
 */
package flipboard.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** Shows an adapter's pages one at a time; a vertical drag flips, or over-flips into the header/footer. */
public class FlipView extends ViewGroup implements FlipViewInterface {
    public enum FLIP_STATE { IDLE, FLIPPING }

    public interface OnPageSelectedListener { void onPageSelected(int index, boolean fromUser); }

    public interface StateChangeListener { void onStateChanged(FLIP_STATE state); }

    public interface OnViewChangeListener { void onViewChanged(View newView, View removedView); }

    public interface OverFlipListener {
        void onOverFlip(float percent);

        void onOverFlipRelease(float percent);
    }

    private final List<OnPageSelectedListener> pageListeners = new ArrayList<>();
    private final List<StateChangeListener> stateListeners = new ArrayList<>();
    private final List<OnViewChangeListener> viewListeners = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };
    private BaseAdapter adapter;
    /**
     * Maps index to view for the pages now attached; populate replaces the map and offers the old
     * views back to the adapter for reuse.
     */
    private SparseArray<View> pages = new SparseArray<>();
    private View currentView, header, footer;
    private OverFlipListener headerListener, footerListener;
    /**
     * limit is the number of neighbor pages kept on each side, so the default of 1 keeps at most
     * three pages.
     */
    private int currentItem, limit = 1;
    private FLIP_STATE state = FLIP_STATE.IDLE;
    private float downY;
    private boolean dragging;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener l) { pageListeners.add(l); }

    public void setOnStateChangedListener(StateChangeListener l) { stateListeners.add(l); }

    public void removeOnStateChangedListener(StateChangeListener l) { stateListeners.remove(l); }

    public void setOnViewChangeListener(OnViewChangeListener l) { viewListeners.add(l); }

    public void setOffscreenPageLimit(int limit) { this.limit = limit; }

    public BaseAdapter getAdapter() { return adapter; }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        populate();
    }

    public void setHeader(View view, OverFlipListener l) {
        header = edge(header, view);
        headerListener = l;
    }

    public void setFooter(View view, OverFlipListener l) {
        footer = edge(footer, view);
        footerListener = l;
    }

    /**
     * Header and footer are ordinary children that start GONE and show only during an over-flip;
     * any previous one is removed first.
     */
    private View edge(View old, View view) {
        removeView(old);
        view.setVisibility(GONE);
        addView(view);
        return view;
    }

    @Override
    public int getCurrentItem() { return currentItem; }

    @Override
    public View getCurrentView() { return currentView; }

    @Override
    public void setCurrentItem(int index) { setCurrentItem(index, false); }

    /**
     * Programmatic moves jump straight to the page whatever smooth says, and listeners get
     * fromUser false.
     */
    @Override
    public void setCurrentItem(int index, boolean smooth) { flipTo(index, false); }

    private int count() { return adapter == null ? 0 : adapter.getCount(); }

    private void flipTo(int index, boolean fromUser) {
        // A request that is out of range or for the current index does nothing: no state change
        // and no callbacks.
        if (index < 0 || index >= count() || index == currentItem) {
            return;
        }
        // A user flip arrives already in FLIPPING from the drag, so the change is announced only
        // once.
        if (state != FLIP_STATE.FLIPPING) {
            setState(FLIP_STATE.FLIPPING);
        }
        currentItem = index;
        populate();
        for (OnPageSelectedListener l : pageListeners) {
            l.onPageSelected(index, fromUser);
        }
        // The flip is synchronous, so listeners see FLIPPING, then the selection, then IDLE, all
        // within one call.
        setState(FLIP_STATE.IDLE);
    }

    private void setState(FLIP_STATE newState) {
        state = newState;
        for (StateChangeListener l : stateListeners) {
            l.onStateChanged(newState);
        }
    }

    /** Keeps the views of the current page and of `limit` pages on each side; only the current one shows. */
    private void populate() {
        // Clamps the index into range: with 5 pages, 7 becomes 4; with an empty adapter it becomes
        // 0, and the loop below does not run.
        currentItem = Math.max(0, Math.min(currentItem, count() - 1));
        SparseArray<View> wanted = new SparseArray<>();
        // With currentItem 4, limit 1 and 10 pages this keeps pages 3, 4 and 5; on page 0 it keeps
        // only 0 and 1.
        for (int i = Math.max(0, currentItem - limit); i <= Math.min(count() - 1, currentItem + limit); i++) {
            View view = adapter.getView(i, pages.get(i), this);
            wanted.put(i, view);
            if (view.getParent() != this) {
                // Inserted at index 0 so that pages always sit beneath the header and footer.
                addView(view, 0);
            }
            // INVISIBLE rather than GONE keeps neighbors measured and laid out, ready to show.
            view.setVisibility(i == currentItem ? VISIBLE : INVISIBLE);
        }
        for (int i = 0; i < pages.size(); i++) {
            if (wanted.indexOfValue(pages.valueAt(i)) < 0) {
                removeView(pages.valueAt(i));
            }
        }
        pages = wanted;
        View old = currentView;
        currentView = wanted.get(currentItem);
        // Listeners hear only real swaps; a data change that keeps the same view for the current
        // index stays silent.
        if (old != currentView) {
            for (OnViewChangeListener l : viewListeners) {
                l.onViewChanged(currentView, old);
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // measureChildren skips GONE children, so header and footer are measured only while they
        // show, at exactly this view's size.
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
        }
        // The down position is stored here because a child may consume the DOWN event before
        // onTouchEvent sees it; only moves of more than 20 px are taken from the pages, so taps
        // still reach them.
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - downY) > 20;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float distance = e.getY() - downY;
        // The fraction of the height dragged: 150 px on a 1000 px view gives 0.15. It is 0 before
        // layout.
        float percent = getHeight() == 0 ? 0 : Math.abs(distance) / getHeight();
        boolean atHeader = distance > 0 && currentItem == 0 && header != null;
        // currentItem >= count() - 1 also holds when the adapter is empty, so a footer can
        // over-flip with no pages.
        boolean atFooter = distance < 0 && currentItem >= count() - 1 && footer != null;
        View edge = atHeader ? header : atFooter ? footer : null;
        OverFlipListener listener = atHeader ? headerListener : atFooter ? footerListener : null;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    setState(FLIP_STATE.FLIPPING);
                }
                if (edge != null) {
                    edge.setVisibility(VISIBLE);
                    // Offset by a full height, so the edge view starts just outside and follows
                    // the finger: dragging down 300 px on a 1000 px view puts the header at -700.
                    edge.setTranslationY(distance + (atHeader ? -getHeight() : getHeight()));
                    if (listener != null) {
                        listener.onOverFlip(percent);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release with no move before it changes nothing.
                if (!dragging) {
                    break;
                }
                dragging = false;
                if (edge != null) {
                    // An over-flip release never changes the page; the listener decides what the
                    // fraction means.
                    edge.setVisibility(GONE);
                    if (listener != null) {
                        listener.onOverFlipRelease(percent);
                    }
                } else if (percent > 0.2f) {
                    int target = currentItem + (distance < 0 ? 1 : -1);
                    if (target >= 0 && target < count()) {
                        flipTo(target, true);
                        // flipTo has already set IDLE, so this returns before the setState below.
                        return true;
                    }
                }
                // Short drags, and drags with no page in their direction, end back in IDLE.
                setState(FLIP_STATE.IDLE);
        }
        return true;
    }
}
