package flipboard.app;

import android.app.Application;
import android.content.Context;

import flipboard.service.FlipboardManager;

/** The Application class: creates the app singleton before any receiver (the widgets) is made. */
public class FlipboardApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        new FlipboardManager(this);
    }

    @Override
    public Context getApplicationContext() {
        return this; // also while attaching, when the base context has no application yet
    }

    @Override
    public void onCreate() {
        super.onCreate();
        flipboard.toolbox.ActivityEventBus.install(this);
        flipboard.usage.AppUsageManager.INSTANCE.getSessionId();
        // A crash is cached as a usage event (sent with the next upload), then handed on.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                flipboard.usage.AppUsageManager.INSTANCE.logCrash(thread, ex);
                if (previous != null) previous.uncaughtException(thread, ex);
            }
        });
    }
}
