/*
 * Settings showCaptions (default true) and imageQuality (default HIGH). STRINGS maps each setting
 * key and each quality's key to a string resource.
 */
package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

public class Photoshare {
    public static boolean showCaptions = true;
    public static ImageQuality imageQuality = ImageQuality.HIGH;
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("photoshare_showCaptions", R.string.photoshare_showCaptions);
        STRINGS.put("photoshare_imageQuality", R.string.photoshare_imageQuality);
        STRINGS.put("photoshare_ImageQuality_LOW", R.string.photoshare_ImageQuality_LOW);
        STRINGS.put("photoshare_ImageQuality_HIGH", R.string.photoshare_ImageQuality_HIGH);
    }

    /**
     * Stored by constant name, so an unknown stored name leaves the field's current value, which
     * is HIGH by default.
     */
    public enum ImageQuality {
        LOW, HIGH
    }
}
