/*
 * Holds the single app config object, which every config accessor returns.
 */
package flipboard.service;

/** Holds the one app config object. */
public class ConfigManager {
    private static final AppConfig config = new AppConfig();

    public static AppConfig getAppConfig() {
        // Set again on each call from the current base url; trailing slashes are dropped, so "…/"
        // and "…//" both get one "/v1/usage".
        config.UsageV2Host = FlipboardManager.instance.flapService.baseUrl.replaceAll("/+$", "") + "/v1/usage";
        return config;
    }
}
