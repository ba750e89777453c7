/*
 * Keeps one shared WeatherLocationCallback in a lazily created singleton: setCallback replaces the
 * stored callback, and getCallback returns the last one set, or null before any is set.
 */
package com.dallavan.weatherapp.callbacks;

public class CallbackHolder {
    private static CallbackHolder instance;

    private WeatherLocationCallback callback;

    private CallbackHolder() {
    }

    public static CallbackHolder getInstance() {
        if (instance == null) {
            instance = new CallbackHolder();
        }
        return instance;
    }

    public void setCallback(WeatherLocationCallback callback) {
        this.callback = callback;
    }

    public WeatherLocationCallback getCallback() {
        return callback;
    }
}
