// Stand-in for the Tray preferences store (net.grandcentrix.tray): a small working replacement backed by
// the context's SharedPreferences file "tray_app_preferences". Values are stored as strings, so a value
// put with one type can be read with another (an unparsable value reads as the default). Putting a null
// string removes the key, so it then reads as the default.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static final String FILE_NAME = "tray_app_preferences";
    private final SharedPreferences mPrefs;

    public AppPreferences(Context context) {
        mPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = mPrefs.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = mPrefs.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public void put(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(key).commit();
        } else {
            mPrefs.edit().putString(key, value).commit();
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
