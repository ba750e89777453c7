/*
 * Receives edits to a list of weather locations: replace the entry at one position, remove entries
 * at any number of positions, or add one location.
 */
package com.dallavan.weatherapp.callbacks;

import com.dallavan.weatherapp.models.ItemWeatherLocation;

public interface WeatherLocationCallback {
    void updateLocation(int position, ItemWeatherLocation location);
    void removeLocations(int... positions);
    void addLocation(ItemWeatherLocation location);
}
