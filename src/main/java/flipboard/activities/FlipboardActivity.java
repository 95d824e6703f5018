package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.PeekSheetLayout;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/** Base of the app's activities: active state, back handling, toolbar, bottom sheet and toast container. */
public class FlipboardActivity extends RxAppCompatActivity {
    public static final String EXTRA_WIDGET_SIZE = "extra_widget_size";
    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";

    /** Gets the first say on a back press; returns true when it consumed it. */
    public interface BackHandler {
        boolean handle();
    }

    /** True between onResume and onPause. */
    public boolean isActive;
    public boolean webLoginActive;
    /** Started from a link (ACTION_VIEW with a data URI). */
    public boolean isDeepLinked;
    /** A swipe from the left edge to the right finishes the activity. */
    public boolean swipeBackEnabled = true;
    public BackHandler backPressedHandler;
    /** Holds the content, the bottom sheet and toasts; made by setContentView. */
    public FrameLayout rootLayout;
    public PeekSheetLayout peekSheet;

    private FLToolbar toolbar;
    private View contentView;
    private float swipeStartX = -1;
    private float swipeStartY;

    public boolean isActive() {
        return isActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        isDeepLinked = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    /** Shows the status bar above the content. */
    public void showHeader() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, makeRootLayout(), false));
    }

    @Override
    public void setContentView(View view) {
        FrameLayout root = makeRootLayout();
        root.removeAllViews();
        contentView = view;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        root.addView(view, params != null ? params : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        peekSheet = new PeekSheetLayout(this);
        root.addView(peekSheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolbar = null;
        super.setContentView(root);
    }

    private FrameLayout makeRootLayout() {
        if (rootLayout == null) {
            rootLayout = new FrameLayout(this);
        }
        return rootLayout;
    }

    /** The view given to setContentView (the layout's root). */
    public View getContentView() {
        return contentView;
    }

    public ViewGroup getToastContainer() {
        return rootLayout;
    }

    /** The layout's toolbar (id toolbar), or the one passed to setupToolbar. */
    public FLToolbar getToolbar() {
        if (toolbar == null) {
            View v = findViewById(R.id.toolbar);
            if (v instanceof FLToolbar) {
                toolbar = (FLToolbar) v;
            }
        }
        return toolbar;
    }

    /** Makes the toolbar this activity's action bar; its up button goes back. */
    public void setupToolbar(FLToolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedCompat();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (backPressedHandler != null && backPressedHandler.handle()) {
            return;
        }
        if (peekSheet != null && peekSheet.isSheetShowing()) {
            peekSheet.dismissSheet();
            return;
        }
        super.onBackPressed();
    }

    /** Back from the toolbar's up button; subclasses may route it to onBackPressed. */
    public void onBackPressedCompat() {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        // super.onResume posts ActivityEventBus.Event.Resumed (the bus hears the activity callbacks)
        super.onResume();
        isActive = true;
        onResumeFinished();
    }

    /** Runs at the end of every onResume, after the Resumed event was posted. */
    public void onResumeFinished() {
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnabled) {
            float edge = 24 * getResources().getDisplayMetrics().density;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeStartX = ev.getX() <= edge ? ev.getX() : -1;
                    swipeStartY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeStartX >= 0) {
                        float dx = ev.getX() - swipeStartX;
                        float dy = Math.abs(ev.getY() - swipeStartY);
                        swipeStartX = -1;
                        View decor = getWindow().getDecorView();
                        if (dx > decor.getWidth() / 3f && dx > 2 * dy && dx > ViewConfiguration.get(this).getScaledTouchSlop()) {
                            finish();
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    swipeStartX = -1;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Name of this screen in usage events. */
    public String getPageName() {
        return getClass().getSimpleName();
    }

    /** Usage value for nav_from of what is opened from this screen. */
    public String navigatingFromUsageString() {
        return getPageName();
    }

    /** Feed items on screen; none by default. */
    public List<FeedItem> getFeedItems() {
        return new ArrayList<>();
    }

    /** The section on screen, if any. */
    public Section getCurrentSection() {
        return null;
    }
}
