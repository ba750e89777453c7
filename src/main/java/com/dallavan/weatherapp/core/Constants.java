/*
 * Shared constants for the app: intent extra keys, broadcast action strings, request codes,
 * timings in milliseconds, scale factors and a notification id. Fields of an interface are
 * implicitly public static final, so any class can read them directly or by implementing the
 * interface. The map below is the one entry whose contents can change, and every class sees those
 * changes.
 */
package com.dallavan.weatherapp.core;

import java.util.HashMap;

public interface Constants {
    int FORECAST_HOURS = 24;
    /**
     * The reference is final but the map is not; entries put by any class are visible to all
     * readers for the life of the process.
     */
    HashMap<Integer, String> ICON_URL_BY_PAGE = new HashMap<>();

    long TIMEOUT_MS = 800L;

    int MIN_SCREEN_WIDTH = 414;
    String ACTION_LOCKSCREEN_SERVICE = "ACTION_LOCKSCREEN_SERVICE";
    String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    String REQUEST_CODE_NOTIFIER = "REQUEST_CODE_NOTIFIER";
    String REQUEST_CODE_NOTIFIER_THUNDERSTORMS = "REQUEST_CODE_NOTIFIER_THUNDERSTORMS";
    String EXTRA_LAST_THUNDERSTORMS_HOUR = "EXTRA_LAST_THUNDERSTORMS_HOUR";
    String EXTRA_LOCATION_POSITION = "EXTRA_LOCATION_POS";
    String EXTRA_SHOW_PRO_DIALOG = "EXTRA_SHOW_PRO_DIALOG";
    float HALF_SCALE = 0.5f;
    float FULL_SCALE = 1.0f;
    String FLAG_SHOW_CASE = "FLAG_SHOW_CASE";
    String ACTION_MAGIC_WAND_NOTIFICATION = "ACTION_MAGIC_WAND_NOTIFICATION";
    String EXTRA_CURRENT_ITEM_LOCATION_RADAR = "EXTRA_CURRENT_ITEM_LOCATION_RADAR";
    String PREFIX_LOCATION      = "PREFIX_LOCATION";
    String EXTRA_WEATHERLY_ID = "EXTRA_WEATHERLY_ID";
    int REQUEST_CODE_PRIMARY    = 1993;
    int REQUEST_CODE_SECONDARY  = 1994;
    int REQUEST_CODE_OPTIONS = 258;
    String EXTRA_ITEM_WEATHER_LOCATION_EDITED = "EXTRA_ITEM_WEATHER_LOCATION_EDITED";
    String EXTRA_NAME_CURRENT_LOCATION = "EXTRA_NAME_CURRENT_LOCATION";


    String EXTRA_OPTION_LOCK_SCREEN = "EXTRA_OPTION_LOCK_SCREEN";
    String EXTRA_OPTION_NOTIFICATION = "EXTRA_OPTION_NOTIFICATION";
    String EXTRA_OPTION_TEMPERATURE = "EXTRA_OPTION_TEMPERATURE";
    String EXTRA_OPTION_DISTANCE = "EXTRA_OPTION_DISTANCE";
    String EXTRA_OPTION_TIME_FORMAT = "EXTRA_OPTION_TIME_FORMAT";
    String EXTRA_TAB_ITEM_WEATHER_LOCATION = "EXTRA_TAB_ITEM_WEATHER_LOCATION";
    /**
     * WeatherNotification registers a receiver for this action and uses it as a case label in a
     * switch, so it must stay a constant String.
     */
    String ACTION_RELOAD_NOTIFICATION = "ACTION_RELOAD_NOTIFICATION";
    int REQUEST_CODE_SYNC = 116;
    int REQUEST_CODE_NEXT = 117;
    /**
     * 60 * 1000 = 60000 ms, one minute, twice SYNC_INTERVAL_MS.
     */
    int UPDATE_INTERVAL_MS = 60 * 1000;
    String EXTRA_WEATHER_ICON_URL = "EXTRA_WEATHER_ICON_URL";
    String EXTRA_TAB_INDEX = "EXTRA_TAB_INDEX";
    String EXTRA_LIST_LOCATION = "EXTRA_LIST_LOC";


    /**
     * WeatherNotification passes this id to startForeground each time, so a later post replaces
     * the shown notification instead of adding a second one.
     */
    int FOREGROUND_NOTIFICATION_ID  = 1234;
    String EXTRA_LAST_UPDATED = "EXTRA_LAST_UPDATED";
    long SYNC_INTERVAL_MS = 30000L;
    String EXTRA_APP_KILLED = "EXTRA_APP_KILLED";
    String EXTRA_LIST_ITEM_EDIT_LOCATION = "EXTRA_LIST_ITEM_EDIT_LOCATION";
    String EXTRA_WIDGET = "EXTRA_WIDGET";
}
