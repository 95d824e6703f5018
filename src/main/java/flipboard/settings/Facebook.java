/*
 * Setting showPhotos, default true, plus STRINGS, which maps its key to a string resource.
 */
package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

public class Facebook {
    public static boolean showPhotos = true;
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("facebook_showPhotos", R.string.facebook_showPhotos);
    }
}
