package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

/** Settings of the Photo Share account, shown by ServiceSettingsActivity; stored by {@link Settings}. */
public class Photoshare {
    public static boolean showCaptions = true;
    public static ImageQuality imageQuality = ImageQuality.HIGH;

    /** Label of each setting and enum constant, by "<account>_<field>" and "<account>_<Enum>_<CONSTANT>". */
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("photoshare_showCaptions", R.string.photoshare_showCaptions);
        STRINGS.put("photoshare_imageQuality", R.string.photoshare_imageQuality);
        STRINGS.put("photoshare_ImageQuality_LOW", R.string.photoshare_ImageQuality_LOW);
        STRINGS.put("photoshare_ImageQuality_HIGH", R.string.photoshare_ImageQuality_HIGH);
    }

    public enum ImageQuality {
        LOW, HIGH
    }
}
