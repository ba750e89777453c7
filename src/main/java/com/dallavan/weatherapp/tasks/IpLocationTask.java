/*
 * Finds an approximate location from an IP lookup and passes it to a listener. fetchIpLocation
 * downloads the ip_api resource URL on a worker thread and lets WeatherUtils2 pull out a name, a
 * latitude and a longitude. It builds an ItemWeatherLocation from them, and deliverResult hands it
 * over on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

public class IpLocationTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = IpLocationTask.class.getSimpleName();

    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    private static final int ERROR_SOMETHING = 2;
    private static final int STATE_DONE = 3;

    public interface IpLocationListener {
        void onLocationFound(ItemWeatherLocation item);
    }

    private Context context;
    private String apiKey;

    // input
    private IpLocationListener listener;
    private String query = "";

    // output
    private ItemWeatherLocation location;


    public IpLocationTask(Context context, String query) {
        this.context = context;
        apiKey = context.getResources().getString(R.string.api_key);
        this.query = query;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        return fetchIpLocation(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected Void fetchIpLocation(Void... voids) {
        String json = WeatherUtils2.downloadUrl(context.getResources().getString(R.string.ip_api));

        // elements[0] is passed as the name, and elements[1] and [2] as latitude and longitude.
        // Double.parseDouble throws NumberFormatException on non-numeric text, and that is not
        // caught here.
        String[] elements = WeatherUtils2.parseCityCountryLatLon(json);
        if(elements == null) {
            location = null;

        } else {
            location = new ItemWeatherLocation(elements[0],
                    Double.parseDouble(elements[1]), Double.parseDouble(elements[2]));
        }

        return null;
    }

    /**
     * Called even when no location was found, so the listener must accept null.
     */
    protected void deliverResult(Void aVoid) {
        if(listener != null) {
            listener.onLocationFound(location);
        }
    }

    public IpLocationTask setListener(IpLocationListener listener) {
        this.listener = listener;
        return this;
    }
}
