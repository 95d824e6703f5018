package flipboard.service;

/** Reaches the one app config object (see ConfigManager). */
public class ConfigLoader {

    public static AppConfig getSettings() {
        return ConfigManager.getAppConfig();
    }
}
