package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** A web view that cannot be zoomed. */
public class FLWebViewNoScale extends WebView {
    public FLWebViewNoScale(Context context) {
        this(context, null);
    }

    public FLWebViewNoScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }
}
