package flipboard.service;

/** Reaches the one app config object (see ConfigManager). */
public class ConfigService {

    public static AppConfig getConfig() {
        return ConfigManager.getAppConfig();
    }
}
