/*
 * Wraps one SharedPreferences file, named after the app package and opened in private mode, behind
 * a lazily created shared instance. init must run before any getter or setter, because prefs stays
 * null until then. init takes effect only on the first call in a process. Unless keepData is true,
 * that first call also removes the stored weather location. Every write goes through apply.
 */
package com.dallavan.weatherapp.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    public static final String KEY_WEATHER_LOCATION = "EXTRA_WEATHER_LOCATION";
    public static final String KEY_EDIT_LOCATION = "EXTRA_WEATHER_EDIT_LOCATION";
    public static final String SEPARATOR = "#";
    public static final String UNDERSCORE_SEPARATOR = "_";

    private static PrefsManager instance = null;
    /**
     * Once set, later init calls return at once, even with a different keepData value.
     */
    public static boolean initialized = false;

    private SharedPreferences prefs = null;

    public PrefsManager() {
    }

    /**
     * Created on first use; init and clearWeatherLocation both go through this same instance.
     */
    public static PrefsManager getInstance() {
        if (instance == null) {
            instance = new PrefsManager();
        }
        return instance;
    }

    public static void init(Context context, boolean keepData) {
        if (!initialized) {
            initialized = true;
            getInstance().setPrefs(
                    context.getSharedPreferences(
                            context.getPackageName(),
                            Context.MODE_PRIVATE));
            if (!keepData) {
                // Runs only on the first init, so data removed here is cleared once per process
                // start, not on every call.
                clearWeatherLocation();
            }
        }
    }

    public static void clearWeatherLocation() {
        // Without an instance there is nothing to clear.
        if (instance != null) {
            instance.remove(KEY_WEATHER_LOCATION);
        }
    }

    private void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once, so a following getter sees the new value;
        // the disk write happens in the background.
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /**
     * Each getter returns defaultValue when the key is absent.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
