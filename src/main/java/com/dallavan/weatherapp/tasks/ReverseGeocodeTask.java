/*
 * Turns a latitude and longitude into a place name through the Google Geocoding web service, then
 * passes a new ItemWeatherLocation to a listener. The coordinates come in as the first two execute
 * arguments. fetchAddress downloads the reply with a timeout argument of 60000 and extracts the
 * formatted address. deliverResult then hands the location over on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.models.ItemWeatherLocation;

public class ReverseGeocodeTask extends AsyncTask<Double, Integer, Void> {

    private static final String TAG = ReverseGeocodeTask.class.getSimpleName();

    public interface GeocodeListener {
        void onAddressResolved(ItemWeatherLocation item);
    }

    // input
    private GeocodeListener listener;
    private Context context;

    // output
    private ItemWeatherLocation location;


    public ReverseGeocodeTask(Context context) {
        this.context = context;
    }


    @Override
    protected Void doInBackground(Double... doubles) {
        return fetchAddress(doubles);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected Void fetchAddress(Double... doubles) {
        // Needs at least two Doubles, latitude first and longitude second; a null entry fails when
        // it is unboxed.
        double lat = doubles[0];
        double lon = doubles[1];

        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + ","
                + lon;
        Logger.debug(TAG, "url=" + url);

        String json = WeatherUtils2.downloadWithTimeout(url, 60 * 1000);
        String name = WeatherUtils2.parseFormattedAddress(json);
        Logger.debug(TAG, "nameLocation=" + name);

        // A location is always built with the given coordinates, even if no name could be parsed
        // from the reply.
        location = new ItemWeatherLocation(name, lat, lon);

        return null;
    }

    protected void deliverResult(Void aVoid) {
        if(listener != null) {
            listener.onAddressResolved(location);
        }
    }

    public ReverseGeocodeTask setListener(GeocodeListener listener) {
        this.listener = listener;
        return this;
    }
}
