package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

/** Settings of the YouTube account, shown by ServiceSettingsActivity; stored by {@link Settings}. */
public class Youtube {
    public static boolean autoPlay = false;
    public static VideoQuality videoQuality = VideoQuality.AUTO;

    /** Label of each setting and enum constant, by "<account>_<field>" and "<account>_<Enum>_<CONSTANT>". */
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("youtube_autoPlay", R.string.youtube_autoPlay);
        STRINGS.put("youtube_videoQuality", R.string.youtube_videoQuality);
        STRINGS.put("youtube_VideoQuality_AUTO", R.string.youtube_VideoQuality_AUTO);
        STRINGS.put("youtube_VideoQuality_HD", R.string.youtube_VideoQuality_HD);
        STRINGS.put("youtube_VideoQuality_SD", R.string.youtube_VideoQuality_SD);
    }

    public enum VideoQuality {
        AUTO, HD, SD
    }
}
