package com.dallavan.weatherapp.callbacks;

import com.dallavan.weatherapp.models.ItemWeatherLocation;

/**
 * Receives location list changes; positions are ints whose meaning is set by the implementer.
 */
public interface WeatherLocationCallback {
    void updateLocation(int location, ItemWeatherLocation locationWeather);
    void removeLocations(int... locations);
    void addLocation(ItemWeatherLocation location);
}
