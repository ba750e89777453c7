/*
 * Wraps android.util.Log so that debug, info and error messages go out only while debugEnabled is
 * true. The overloads without a tag use the fixed TAG. debugEnabled starts false and nothing in
 * this class sets it, so as shown every method returns without logging.
 */
package com.dallavan.weatherapp.core;

import android.util.Log;

public class Logger {
    private static String TAG = "WeatherApplication";

    private static boolean debugEnabled = false;

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String msg) {
        if (debugEnabled) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Print all object values, joined by underscores
     *
     * @param tag    log tag
     * @param values values to print
     */
    public static void debugValues(String tag, Object... values) {
        if (debugEnabled) {
            try {
                StringBuilder builder = new StringBuilder();
                for (Object obj : values) {
                    // Each value is followed by an underscore and the last underscore is removed,
                    // so values 2 and true log "2_true". With no values, lastIndexOf gives -1 and
                    // deleteCharAt throws; the catch prints the trace and nothing is logged.
                    builder.append(obj + "_");
                }
                builder.deleteCharAt(builder.lastIndexOf("_"));
                Log.d(tag, builder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void info(String msg) {
        if (debugEnabled) {
            Log.i(TAG, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void error(String msg) {
        if (debugEnabled) {
            Log.e(TAG, msg);
        }
    }

}
