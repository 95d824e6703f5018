package flipboard.service;

/** Reaches the one app config object (see ConfigManager). */
public class FeatureFlags {

    public static AppConfig get() {
        return ConfigManager.getAppConfig();
    }
}
