/*
 * Settings autoPlay (default false) and videoQuality (default HD). STRINGS maps each setting key
 * and each quality's key to a string resource.
 */
package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

public class Youtube {
    public static boolean autoPlay = false;
    public static VideoQuality videoQuality = VideoQuality.HD;
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("youtube_autoPlay", R.string.youtube_autoPlay);
        STRINGS.put("youtube_videoQuality", R.string.youtube_videoQuality);
        STRINGS.put("youtube_VideoQuality_SD", R.string.youtube_VideoQuality_SD);
        STRINGS.put("youtube_VideoQuality_HD", R.string.youtube_VideoQuality_HD);
    }

    /**
     * Stored by constant name, so an unknown stored name leaves the field's current value, which
     * is HD by default.
     */
    public enum VideoQuality {
        SD, HD
    }
}
