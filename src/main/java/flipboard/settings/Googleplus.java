package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

/** Settings of the Google account, shown by ServiceSettingsActivity; stored by {@link Settings}. */
public class Googleplus {
    public static boolean showShares = true;

    /** Label of each setting and enum constant, by "<account>_<field>" and "<account>_<Enum>_<CONSTANT>". */
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("googleplus_showShares", R.string.googleplus_showShares);
    }
}
