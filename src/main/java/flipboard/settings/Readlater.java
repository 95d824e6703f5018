/*
 * Setting markReadOnOpen, default true, plus STRINGS, which maps its key to a string resource.
 */
package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

public class Readlater {
    public static boolean markReadOnOpen = true;
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("readlater_markReadOnOpen", R.string.readlater_markReadOnOpen);
    }
}
