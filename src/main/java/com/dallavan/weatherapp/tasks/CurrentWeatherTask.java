/*
 * Fetches current conditions for one location on a worker thread and reports a small map of
 * display strings to a callback. The constructor reads the API key and the language once.
 * fetchWeather puts them into the URL with the location's coordinates, downloads the reply and, if
 * it is long enough, parses it into weatherValues. parseResponse reads current_observation for
 * temperatures and the icon URL, and forecast for the tz_long date string. onPostExecute then
 * hands the location and the map to the listener on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.core.HttpDownloader;
import com.dallavan.weatherapp.core.LanguageLoader;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentWeatherTask extends AsyncTask<String, Integer, Void> {

    public interface Callback {
        void onWeatherLoaded(ItemWeatherLocation item, HashMap<String, String> values);
    }


    private Context context;

    // input
    private ItemWeatherLocation location = null;
    private Callback listener = null;
    private String apiKey;
    private String localeParam;

    // outputs
    private HashMap<String, String> weatherValues = new HashMap<>();


    public CurrentWeatherTask(Context context, ItemWeatherLocation item) {
        this.context = context;
        this.location = item;
        apiKey = context.getResources().getString(R.string.api_key);
        localeParam = LanguageLoader.detectLanguage(context);
    }

    public CurrentWeatherTask setListener(Callback listener) {
        this.listener = listener;
        return this;
    }


    @Override
    protected Void doInBackground(String... params) {
        return fetchWeather(params);
    }

    @Override
    protected void onPostExecute(Void v) {
        deliverResult(v);
    }

    /**
     * download weather data and parse it into HashMap data
     */
    protected Void fetchWeather(String... params) {

        // download weather from online (network data):
        String url = (context.getResources().getString(R.string.api_conditions_general,
                apiKey, localeParam, "" + location.getLatitude(), "" + location.getLongitude()));
        String json = HttpDownloader.download(url);

        // parse json to HashMap
        if (json != null && json.length() > 10) {
            parseResponse(json);
        }

        return null;
    }

    /**
     * The callback fires even when nothing was parsed, so it can receive an empty map.
     */
    protected void deliverResult(Void v) {
        if (listener != null && weatherValues != null) {
            listener.onWeatherLoaded(location, weatherValues);
        }
    }


    // PARSING FUNCTIONS
    //==================================================================================================================================


    // parsing
    // --------------------------------------------------------------------------------------

    private void parseResponse(String response) {
        try {
            // A missing current_observation object throws here and skips the forecast read as
            // well. Errors inside each sub-parser are caught there instead, so one part can fail
            // while the other still fills the map.
            JSONObject json = new JSONObject(response);
            JSONObject caret;

            // current observation
            caret = json.getJSONObject("current_observation");
            parseCurrentObservation(caret);
            
            // forecast
            caret = json.getJSONObject("forecast");
            parseForecast(caret);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    // parsing data to weatherObj
    // --------------------------------------------------------------------------------------

    private void parseCurrentObservation(JSONObject caret) {
        try {
            String c = caret.getString("temp_c");
            String f = caret.getString("temp_f");
            
            // format temperature.
            int tempC = (int) WeatherUtils.parseFloatOrDefault(c);
            int tempF = (int) WeatherUtils.parseFloatOrDefault(f);
            if(tempC == WeatherUtils.INVALID_INT) {
                c = "--";
            } else {
                c = tempC + "";
            }
            if(tempF == WeatherUtils.INVALID_INT) {
                f = "--";
            } else {
                f = tempF + "";
            }
            
            // save to HashMaps
            weatherValues.put("temp_c", c);
            weatherValues.put("temp_f", f);
            // A missing icon_url throws after temp_c and temp_f are already stored, so those two
            // stay in the map.
            weatherValues.put("icon_url", caret.getString("icon_url"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // only get "tz_long" dateString
    private void parseForecast(JSONObject caret) {
        try {
            caret = caret.getJSONObject("simpleforecast");
            // just parse for day 0
            JSONArray days = caret.getJSONArray("forecastday");
            // Only the first forecastday entry is read. An empty array throws JSONException, and
            // tz_long is then left out of the map.
            JSONObject day = days.getJSONObject(0);

            JSONObject date = day.getJSONObject("date");
            // date string
            weatherValues.put("tz_long", date.getString("tz_long"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
