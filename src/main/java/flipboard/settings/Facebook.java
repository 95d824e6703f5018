package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

/** Settings of the Facebook account, shown by ServiceSettingsActivity; stored by {@link Settings}. */
public class Facebook {
    public static boolean showPhotos = true;
    public static Audience shareAudience = Audience.FRIENDS;

    /** Label of each setting and enum constant, by "<account>_<field>" and "<account>_<Enum>_<CONSTANT>". */
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("facebook_showPhotos", R.string.facebook_showPhotos);
        STRINGS.put("facebook_shareAudience", R.string.facebook_shareAudience);
        STRINGS.put("facebook_Audience_FRIENDS", R.string.facebook_Audience_FRIENDS);
        STRINGS.put("facebook_Audience_PUBLIC", R.string.facebook_Audience_PUBLIC);
        STRINGS.put("facebook_Audience_ONLY_ME", R.string.facebook_Audience_ONLY_ME);
    }

    public enum Audience {
        FRIENDS, PUBLIC, ONLY_ME
    }
}
