package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the help desk SDK (not served by any registry here). Instead of its own FAQ screens it
 * opens the FAQ page {@link #faqUrl} in the browser.
 */
public final class Support {

    /** The FAQ page shown by {@link #showFAQs(Activity)}. */
    public static String faqUrl = "https://help.example.com/faq";

    private Support() {
    }

    public static void showFAQs(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl)));
    }
}
