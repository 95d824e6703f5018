/*
 * Zoom support is switched off in the WebView settings during construction, before any page can
 * load.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A web view without zoom. */
public class FLWebViewNoScale extends WebView {
    public FLWebViewNoScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setSupportZoom(false);
    }
}
