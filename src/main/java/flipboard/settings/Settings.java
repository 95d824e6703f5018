package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import flipboard.service.FlipboardManager;

/** Stores the static boolean and enum fields of a settings class (enums by name), one preferences file per class. */
public class Settings {
    public static SharedPreferences getPrefsFor(Class settingsClass) {
        SharedPreferences prefs = FlipboardManager.getInstance().appContext.getSharedPreferences("settings_" + settingsClass.getSimpleName(), Context.MODE_PRIVATE);
        for (Field field : settingsClass.getFields()) {
            try {
                if (!prefs.contains(field.getName())) continue;
                if (field.getType() == Boolean.TYPE) field.setBoolean(null, prefs.getBoolean(field.getName(), false));
                else if (field.getType().isEnum()) field.set(null, Enum.valueOf((Class) field.getType(), prefs.getString(field.getName(), null)));
            } catch (Exception e) {
                // a stored value that no longer fits keeps the default
            }
        }
        return prefs;
    }

    public static void writeSetting(SharedPreferences prefs, String name, boolean value) {
        prefs.edit().putBoolean(name, value).apply();
    }

    public static void writeSetting(SharedPreferences prefs, String name, String value) {
        prefs.edit().putString(name, value).apply();
    }
}
