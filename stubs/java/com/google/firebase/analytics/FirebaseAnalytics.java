package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Analytics SDK (not served by any registry here). Keeps the logged events
 * in memory and writes them to the log instead of sending them.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Events logged so far, as (name, parameters). */
    public final List<Object[]> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(new Object[]{name, params});
        }
        Log.d("analytics", name + " " + params);
    }
}
