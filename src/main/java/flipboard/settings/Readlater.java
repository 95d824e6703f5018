package flipboard.settings;

import java.util.HashMap;
import java.util.Map;

import flipboard.app.R;

/** Settings of the Read Later account, shown by ServiceSettingsActivity; stored by {@link Settings}. */
public class Readlater {
    public static boolean markReadOnOpen = true;
    public static ArticleView articleView = ArticleView.FULL;

    /** Label of each setting and enum constant, by "<account>_<field>" and "<account>_<Enum>_<CONSTANT>". */
    public static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        STRINGS.put("readlater_markReadOnOpen", R.string.readlater_markReadOnOpen);
        STRINGS.put("readlater_articleView", R.string.readlater_articleView);
        STRINGS.put("readlater_ArticleView_FULL", R.string.readlater_ArticleView_FULL);
        STRINGS.put("readlater_ArticleView_SUMMARY", R.string.readlater_ArticleView_SUMMARY);
    }

    public enum ArticleView {
        FULL, SUMMARY
    }
}
