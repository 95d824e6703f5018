package flipboard.app;

import android.app.Application;

import flipboard.service.FlipboardManager;

/** The Application class: creates the app singleton. */
public class FlipboardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new FlipboardManager(this);
        flipboard.toolbox.ActivityEventBus.install(this);
        // First use of the usage manager: records the launch and starts the usage uploads.
        flipboard.usage.AppUsageManager.INSTANCE.getSessionId();
    }
}
