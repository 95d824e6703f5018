package flipboard.service;

import java.util.Arrays;
import java.util.List;

/** The one app config object, reached through ConfigManager.getAppConfig(), ConfigLoader.getSettings(),
 * ExperimentConfigManager.getConfig(), ConfigService.getConfig() and FeatureFlags.get(). */
public class AppConfig {
    public int MaxStateRestoreAgeSeconds = 30 * 60;
    public List<String> FollowDiscoveryTopicWhiteList = Arrays.asList("technology", "science", "news", "sports", "travel", "food");
    public long FollowDiscoveryInjectionMinimumRefreshInterval = 60 * 60;
    public String UsageV2Host;
    public float PerformanceUsageSample = 0.1f;
    public boolean ModifyUserAgentForTabletServiceLogin = true;
}
