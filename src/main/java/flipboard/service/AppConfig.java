package flipboard.service;

import java.util.Arrays;
import java.util.List;

/**
 * The one app config object, reached through ConfigManager.getAppConfig(), ConfigLoader.getSettings(),
 * ExperimentConfigManager.getConfig(), ConfigService.getConfig() and FeatureFlags.get().
 */
public class AppConfig {
    /** Saved home screen state older than this is not restored. */
    public int MaxStateRestoreAgeSeconds = 30 * 60;
    /** Topics whose sections show publisher suggestions to follow. */
    public List<String> FollowDiscoveryTopicWhiteList = Arrays.asList("technology", "science", "news", "sports", "travel", "food");
    /** Seconds between two loads of the publisher suggestions of a section. */
    public long FollowDiscoveryInjectionMinimumRefreshInterval = 60 * 60;
    /** Where usage events are uploaded: the server's usage path. */
    public String UsageV2Host;
    /** Share of performance events that are reported, 0 to 1. */
    public float PerformanceUsageSample = 0.1f;
    /** Tablets present a phone's user agent to outside services' login pages. */
    public boolean ModifyUserAgentForTabletServiceLogin = true;
}
