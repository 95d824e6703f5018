package flipboard.service;

import android.content.Context;

/** Holds the one app config object. */
public class ConfigManager {
    private static final AppConfig config = new AppConfig();

    public static AppConfig getAppConfig() {
        String base = FlapClient.DEFAULT_BASE_URL;
        FlipboardManager manager = FlipboardManager.instance;
        if (manager != null) {
            base = manager.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
                    .getString("server_baseurl", base);
        }
        config.UsageV2Host = base.replaceAll("/+$", "") + "/v1/usage";
        return config;
    }
}
