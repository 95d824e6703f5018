/*
 * Setting showShares, default true, plus STRINGS, which maps its key to a string resource.
 */
package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

public class Googleplus {
    public static boolean showShares = true;
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("googleplus_showShares", R.string.googleplus_showShares);
    }
}
