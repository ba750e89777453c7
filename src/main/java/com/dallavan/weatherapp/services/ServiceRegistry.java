/*
 * Keeps a process-wide map from string tags to LocationCallback listeners, created lazily on the
 * first getInstance call. Registering under an existing tag replaces the earlier listener, and
 * getCallback returns null for a tag that was never registered or has been removed.
 */
package com.dallavan.weatherapp.services;

import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.services.WeatherService.LocationCallback;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {

    private static ServiceRegistry instance = null;

    private Map<String, LocationCallback> listeners;

    public ServiceRegistry() {
        this.listeners = new HashMap<>();
    }

    public static ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    public LocationCallback getCallback(String tag) {
        return listeners.get(tag);
    }

    public void register(LocationCallback listener, String tag) {
        Logger.debug("listen: " + listener + ", at index: " + tag);
        this.listeners.put(tag, listener);
    }

    public void unregister(String tag) {
        this.listeners.remove(tag);
    }
}
