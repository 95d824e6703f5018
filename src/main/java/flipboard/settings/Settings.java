package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import flipboard.service.FlipboardManager;

/**
 * Stored values of the per-service settings classes in this package: each class's public static
 * boolean and enum fields are kept in its own preferences file under the field name (enums by
 * constant name), and loaded back into the fields when the file is opened.
 */
public class Settings {

    public static SharedPreferences getPrefsFor(Class settingsClass) {
        Context context = FlipboardManager.getInstance().appContext;
        SharedPreferences prefs = context.getSharedPreferences("settings_" + settingsClass.getSimpleName().toLowerCase(Locale.US), Context.MODE_PRIVATE);
        load(settingsClass, prefs);
        return prefs;
    }

    public static void writeSetting(SharedPreferences prefs, String name, boolean value) {
        prefs.edit().putBoolean(name, value).apply();
    }

    public static void writeSetting(SharedPreferences prefs, String name, String value) {
        prefs.edit().putString(name, value).apply();
    }

    @SuppressWarnings("unchecked")
    static void load(Class settingsClass, SharedPreferences prefs) {
        for (Field field : settingsClass.getFields()) {
            String name = field.getName();
            if (!Modifier.isStatic(field.getModifiers()) || !prefs.contains(name)) {
                continue;
            }
            try {
                if (field.getType() == Boolean.TYPE) {
                    field.setBoolean(null, prefs.getBoolean(name, field.getBoolean(null)));
                } else if (field.getType().isEnum()) {
                    field.set(null, Enum.valueOf((Class<Enum>) field.getType(), prefs.getString(name, null)));
                }
            } catch (Exception e) {
                // a stored value that no longer fits the field keeps the field's default
            }
        }
    }
}
