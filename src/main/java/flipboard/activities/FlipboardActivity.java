/*
 * Base for the app's activities. Every setContentView wraps the content in a root FrameLayout that
 * stacks content, a PeekSheetLayout and a toast container in that order, so later children draw
 * above earlier ones. A back press goes first to an optional BackHandler, then closes a showing
 * sheet, and only then reaches the default handling; the toolbar's up button takes the same path.
 * isActive follows resume and pause, and a few hooks (page name, feed items, current section)
 * return defaults that subclasses can override.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

/** Base activity: active state, back handling, toolbar, bottom sheet and toast container. */
public class FlipboardActivity extends RxAppCompatActivity {
    public static final String EXTRA_WIDGET_SIZE = "extra_widget_size";
    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";

    /** Asked first on back; true consumes the press. */
    public interface BackHandler {
        boolean handle();
    }

    public boolean isActive;
    public boolean webLoginActive;
    public boolean isDeepLinked;
    public boolean swipeBackEnabled = true;
    public BackHandler backPressedHandler;
    /** Holds the content, the bottom sheet and toasts. */
    public FrameLayout rootLayout;
    public PeekSheetLayout peekSheet;
    private FLToolbar toolbar;
    private View contentView;
    private FrameLayout toastContainer;

    public boolean isActive() {
        return isActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A deep link is a VIEW intent that carries a data URI; a VIEW action without data does
        // not count.
        isDeepLinked = Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null;
    }

    public void showHeader() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against a throwaway FrameLayout, without attaching, keeps the layout params
        // from the XML; the view is then wrapped like any other.
        setContentView(getLayoutInflater().inflate(layoutResID, new FrameLayout(this), false));
    }

    @Override
    public void setContentView(View view) {
        rootLayout = new FrameLayout(this);
        contentView = view;
        rootLayout.addView(view);
        peekSheet = new PeekSheetLayout(this);
        rootLayout.addView(peekSheet);
        toastContainer = new FrameLayout(this);
        rootLayout.addView(toastContainer);
        // Cleared so that getToolbar looks it up again in the new hierarchy instead of returning
        // one from the replaced content.
        toolbar = null;
        super.setContentView(rootLayout);
    }

    public View getContentView() {
        return contentView;
    }

    /** An overlay above content and sheet that shows only toasts. */
    public ViewGroup getToastContainer() {
        return toastContainer;
    }

    public FLToolbar getToolbar() {
        // Found by id on first use. When the layout has no such view, it returns null and looks
        // again on the next call.
        if (toolbar == null) {
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    /** The toolbar becomes the action bar; its up button goes back. */
    public void setupToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar.getTitle() == null) toolbar.setTitle(getTitle()); // then the window title no longer replaces titles set later
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedCompat();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A handler that returns false lets the press fall through to the sheet and the default
        // handling.
        if (backPressedHandler != null && backPressedHandler.handle()) {
            return;
        }
        if (peekSheet != null && peekSheet.isSheetShowing()) {
            peekSheet.dismissSheet();
        } else {
            super.onBackPressed();
        }
    }

    public void onBackPressedCompat() {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        // super.onResume posts ActivityEventBus.Event.Resumed (the bus hears the activity callbacks)
        super.onResume();
        // Set before onResumeFinished, so overrides of that hook already see the activity as
        // active.
        isActive = true;
        onResumeFinished();
    }

    public void onResumeFinished() {
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause (the reverse of onResume), so work done in the pause
        // callbacks already sees the activity as inactive.
        isActive = false;
        super.onPause();
    }

    public String getPageName() {
        return getClass().getSimpleName();
    }

    public String navigatingFromUsageString() {
        return getPageName();
    }

    public List<FeedItem> getFeedItems() {
        // Returns a new empty list on each call.
        return new ArrayList<>();
    }

    public Section getCurrentSection() {
        return null;
    }
}
