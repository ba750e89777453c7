/*
 * Loads the full weather reply for one location tab, keeps it as a JSON cache file per tab, and
 * sends the parsed parts to a listener. fetchForecast picks the cache file from tabIndex. If the
 * file exists, it parses the cached text first; when useCache is false it then downloads a fresh
 * copy, writes it to the file and parses again, so the listener can get each section callback
 * twice. With no file, it downloads, saves and parses once. parseResponse splits the reply into
 * current conditions, daily forecast, hourly forecast and sun times, and each parser calls its
 * listener method on the worker thread. onPostExecute records the refresh time when useCache is
 * false and then calls onLocationUpdated on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.core.FileSaver;
import com.dallavan.weatherapp.core.HttpDownloader;
import com.dallavan.weatherapp.core.LanguageLoader;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastTask extends AsyncTask<String, Integer, Void> {

    private Context context;

    // inputs
    private ItemWeatherLocation location = null;
    private ForecastListener listener = null;
    private String apiKey;
    private String localeParam;

    /**
     * Chooses both the cache file name and the preference key for the refresh time. It is also
     * passed to every callback so the receiver can tell tabs apart.
     */
    private int tabIndex = 0;
    /**
     * False makes an existing cache be refreshed from the network and the refresh time be stored
     * afterwards. True with an existing file means no download happens; without a file a download
     * happens either way.
     */
    private boolean useCache = true;


    /**
     * All methods except onLocationUpdated are called from the worker thread during parsing, in
     * this order: current conditions, today, daily, hourly, sun times. A method is skipped when
     * its section fails to parse. onLocationUpdated comes last, from onPostExecute on the main
     * thread.
     */
    public interface ForecastListener {
        void onLocationUpdated(ItemWeatherLocation item, int tabIndex);
        void onTodayForecast(HashMap<String, String> todayItem, int tabIndex);
        void onDailyForecast(List<HashMap<String, String>> forecast, int tabIndex);
        void onHourlyForecast(List<HashMap<String, String>> forecast, int tabIndex);
        void onCurrentConditions(HashMap<String, String> values, int tabIndex);
        void onSunTimes(HashMap<String, String> values, int tabIndex);
    }


    public ForecastTask(Context context, ItemWeatherLocation location, boolean useCache, int tabIndex){
        this.context = context;
        this.location = location;
        apiKey = context.getResources().getString(R.string.api_key);
        localeParam = LanguageLoader.detectLanguage(context);

        this.tabIndex = tabIndex;
        this.useCache = useCache;
    }


    public ForecastTask setListener(ForecastListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected Void doInBackground(String... params) {
        return fetchForecast(params);
    }

    @Override
    protected void onPostExecute(Void v) {
        deliverResult(v);
    }

    protected Void fetchForecast(String... params) {

        File f;

        // Tab 0 keeps the plain name and other tabs get their index in the name; for example, tab
        // 2 uses LoadWeatherInfoAsync_tab_2.json in the app cache directory.
        if(tabIndex != 0) {
            f = new File(context.getCacheDir(), String.format("LoadWeatherInfoAsync_tab_%d.json", tabIndex));
        } else {
            f = new File(context.getCacheDir(), "LoadWeatherInfoAsync.json");
        }

        // Cached text is parsed before any download, so the listener gets data right away even
        // while a refresh follows.
        if(f.exists()) {
            Logger.debug("use cached data: tabIndex: " + tabIndex);
            // load data from file (cached)
            String jsonData = FileSaver.readFromFile(f.getAbsolutePath());

            // ensure we have data to parse, do it
            if (jsonData != null && jsonData.length() > 10) {
                // parse json to HashMap
                parseResponse(jsonData);
            }

            // preload data to save to file
            if(!useCache) {
                // The cached values have already been delivered at this point. The downloaded
                // reply is parsed again, so the listener gets fresh values on top of the old ones.
                // If the download fails, the cached values remain the last ones delivered.
                jsonData = preloadToFile(f.getAbsolutePath());

                // ensure we have data to parse, do it
                Logger.debug("preloadData DONEEEEEEEEEEE ");
                // preloadToFile returns the downloaded text even when it is too short to save, so
                // the same length check is repeated here.
                if (jsonData != null && jsonData.length() > 10) {
                    // parse json to HashMap
                    parseResponse(jsonData);
                }
            }

        } else {
            Logger.debug("dont use cached data, load directly: tabIndex: " + tabIndex);
            // download weather from online (network data):
            String url = (context.getResources().getString(R.string.api_conditions_general,
                    apiKey, localeParam, "" + location.getLatitude(), "" + location.getLongitude()));
            // The api_conditions_general resource is filled with the key, the language, the
            // latitude and the longitude in that order, exactly as in preloadToFile.
            String json = HttpDownloader.download(url);

            // ensure we have data to parse
            if (json != null && json.length() > 10) {
                // save data to file
                boolean isSaved = FileSaver.writeToFile(context, f.getAbsolutePath(), json);
                // The reply is saved before it is parsed, so a later run for this tab finds the
                // cache file even if parsing below fails.
                Logger.debug("save data to file: " + isSaved);

            } else {
                // JSON null, may be a network error, so read json from cache if available
                if (f.exists()) {
                    json = FileSaver.readFromFile(f.getAbsolutePath());
                }
            }

            // ensure we have data to parse, do it
            if (json != null && json.length() > 10) {
                // parse json to HashMap
                parseResponse(json);
            }
        }

        return null;
    }


    /**
     * Writes the downloaded reply to filePath only when it is longer than ten characters;
     * otherwise the file is left as it was. The raw reply is returned to the caller for parsing
     * either way, even when it is null or short.
     */
    private String preloadToFile(String filePath) {
        // download weather from online (network data):
        String url = (context.getResources().getString(R.string.api_conditions_general,
                apiKey, localeParam, "" + location.getLatitude(), "" + location.getLongitude()));
        String json = HttpDownloader.download(url);

        // ensure we have data to parse
        if (json != null && json.length() > 10) {
            // save data to file
            boolean isSaved = FileSaver.writeToFile(context, filePath, json);
            Logger.debug("preloadData save data to file: " + isSaved);
        }
        return json;
    }



    /**
     * Runs on the main thread after all the section callbacks from parsing have fired.
     */
    protected void deliverResult(Void v) {
        Logger.debug("parseJsonData DONEEEEEEEEEEE " + tabIndex);

        // The key takes the tab index as a suffix, e.g. EXTRA_LAST_UPDATED_2. The time is stored
        // whenever a refresh was asked for, because this method cannot tell whether the download
        // or the parsing succeeded.
        if(useCache == false) {
            // cache was updated, save the current timeStamp
            PrefsManager.getInstance().putLong("EXTRA_LAST_UPDATED_" + tabIndex,
                    System.currentTimeMillis());
        }

        if(listener != null) {
            listener.onLocationUpdated(location, tabIndex);
        }
    }


    // PARSING FUNCTIONS
    //==================================================================================================================================


    // parsing
    // --------------------------------------------------------------------------------------

    private void parseResponse(String response) {
        // The four sections are read in a fixed order inside one try, so a missing top-level key
        // stops every section after it. For example, a reply without hourly_forecast still
        // delivers current conditions and daily data, but no hourly data and no sun times.
        try {
            JSONObject json = new JSONObject(response);
            JSONObject caret;

            // current observation
            caret = json.getJSONObject("current_observation");
            parseCurrentConditions(caret);
            
            // forecast
            caret = json.getJSONObject("forecast");
            parseDailyForecast(caret);
            
            // hourly forecast
            JSONArray carr = json.getJSONArray("hourly_forecast");
            parseHourlyForecast(carr);
            
            // sun phase
            caret = json.getJSONObject("sun_phase");
            parseSunTimes(caret);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    // parsing data to weatherObj
    // --------------------------------------------------------------------------------------

    private HashMap parseSunTimes(JSONObject caret) {
        // Hours and minutes are kept as the strings found in the reply. The listener is called
        // only after all four values are read, and any failure returns an empty map without
        // calling it.
        HashMap<String,String> values;
        try {
            values = new HashMap<>();
            JSONObject sunrise = caret.getJSONObject("sunrise");
            values.put("sunrise_hour", sunrise.getString("hour"));
            values.put("sunrise_minute", sunrise.getString("minute"));

            JSONObject sunset = caret.getJSONObject("sunset");
            values.put("sunset_hour", sunset.getString("hour"));
            values.put("sunset_minute", sunset.getString("minute"));

            if(listener != null) {
                listener.onSunTimes(values, tabIndex);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            values = new HashMap<>();
        }

        return values;
    }

    private HashMap parseCurrentConditions(JSONObject caret) {
        // Any missing key throws before the callback, so the listener gets either all eighteen
        // keys or no call at all. Only the temperatures are reformatted, for example "18.6"
        // becomes "18"; every other field is copied as the raw string.
        HashMap<String, String> values;
        try {
            values = new HashMap<>();
            
            // temp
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
            values.put("temp_c", c);
            values.put("temp_f", f);
            values.put("wind_dir", caret.getString("wind_dir"));
            values.put("wind_mph", caret.getString("wind_mph"));
            values.put("wind_kph", caret.getString("wind_kph"));
            values.put("weather", caret.getString("weather"));
            values.put("relative_humidity", caret.getString("relative_humidity"));
            values.put("precip_today_in", caret.getString("precip_today_in"));
            values.put("precip_today_metric", caret.getString("precip_today_metric"));
            values.put("windchill_f", caret.getString("windchill_f"));
            values.put("windchill_c", caret.getString("windchill_c"));
            values.put("dewpoint_f", caret.getString("dewpoint_f"));
            values.put("dewpoint_c", caret.getString("dewpoint_c"));
            values.put("pressure_in", caret.getString("pressure_in"));
            values.put("pressure_mb", caret.getString("pressure_mb"));
            values.put("icon_url", caret.getString("icon_url"));
            values.put("visibility_mi", caret.getString("visibility_mi"));
            values.put("visibility_km", caret.getString("visibility_km"));

            if(listener != null) {
                listener.onCurrentConditions(values, tabIndex);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            values = new HashMap<>();
        }

        return values;
    }

    private ArrayList<HashMap<String, String>> parseHourlyForecast(JSONArray carray) {
        // Builds one map per hour, in reply order. Nested values are flattened with a unit suffix,
        // so temp.metric becomes temp_metric. One malformed entry discards the whole list and
        // skips the callback, not just that hour.
        ArrayList<HashMap<String, String>> items;

        try {
            // get array
            items = new ArrayList<>();

            for (int i = 0; i < carray.length(); i++) {
                JSONObject caret = carray.getJSONObject(i);
                HashMap<String, String> values = new HashMap<>();

                // parse and save to values:
                JSONObject time = caret.getJSONObject("FCTTIME");
                values.put("hour", time.getString("hour"));
                values.put("min", time.getString("min"));
                values.put("mday", time.getString("mday"));
                values.put("mon", time.getString("mon"));

                JSONObject temp = caret.getJSONObject("temp");
                values.put("temp_metric", temp.getString("metric"));
                values.put("temp_english", temp.getString("english"));

                values.put("icon_url", caret.getString("icon_url"));
                values.put("humidity", caret.getString("humidity"));

                // The time variable is reused for each later nested object: windchill, dewpoint,
                // mslp and wdir.
                time = caret.getJSONObject("windchill");
                values.put("windchill_english", time.getString("english"));
                values.put("windchill_metric", time.getString("metric"));

                values.put("pop", caret.getString("pop"));

                time = caret.getJSONObject("dewpoint");
                values.put("dewpoint_english", time.getString("english"));
                values.put("dewpoint_metric", time.getString("metric"));

                values.put("sky", caret.getString("sky"));

                time = caret.getJSONObject("mslp");
                values.put("mslp_english", time.getString("english"));
                values.put("mslp_metric", time.getString("metric"));

                time = caret.getJSONObject("wdir");
                values.put("dir", time.getString("dir"));
                
                values.put("fctcode", caret.getString("fctcode"));
                values.put("condition", caret.getString("condition"));

                items.add(values);
            }

            if (listener != null) {
                listener.onHourlyForecast(items, tabIndex);
            }

        } catch (JSONException e) {
            items = new ArrayList<>();
            e.printStackTrace();
        }

        return items;
    }

    private ArrayList<HashMap<String, String>> parseDailyForecast(JSONObject caret) {

        // Builds one map per forecast day, and only day 0 carries tz_long. Day 0 goes to
        // onTodayForecast as soon as it is built, before the whole list goes to onDailyForecast.
        // If a later day fails to parse, today has already been delivered but the daily callback
        // is skipped.
        ArrayList<HashMap<String, String>> items;

        try {

            caret = caret.getJSONObject("simpleforecast");
            JSONArray days = caret.getJSONArray("forecastday");
            items = new ArrayList<>();

            for (int i = 0; i < days.length(); i++) {
                caret = days.getJSONObject(i);
                HashMap<String, String> values = new HashMap<>();

                // parse and save to values:
                JSONObject date = caret.getJSONObject("date");
                values.put("day", date.getString("day"));
                values.put("month", date.getString("month"));
                values.put("weekday_short", date.getString("weekday_short"));

                if(i == 0) {
                    // only get date string when in day 0
                    // date string
                    values.put("tz_long", date.getString("tz_long"));
                }

                date = caret.getJSONObject("high");
                String c = date.getString("celsius");
                String f = date.getString("fahrenheit");
                // Only the Celsius high is parsed, and Fahrenheit follows its result. If Celsius
                // is invalid, both become "--" even when Fahrenheit is a number. The low
                // temperatures below are copied without this check.
                int tempC = WeatherUtils.parseIntOrDefault(c);
                if(tempC == WeatherUtils.INVALID_INT) {
                    c = "--";
                    f = "--";
                }
                values.put("high_celsius", c);
                values.put("high_fahrenheit", f);

                date = caret.getJSONObject("low");
                values.put("low_celsius", date.getString("celsius"));
                values.put("low_fahrenheit", date.getString("fahrenheit"));

                values.put("icon_url", caret.getString("icon_url"));
                values.put("avehumidity", caret.getString("avehumidity"));

                date = caret.getJSONObject("qpf_allday");
                values.put("qpf_in", date.getString("in"));
                values.put("qpf_mm", date.getString("mm"));

                date = caret.getJSONObject("avewind");
                values.put("wind_mph", date.getString("mph"));
                values.put("wind_kph", date.getString("kph"));
                // The wind direction text is stored under wind, next to the speeds in wind_mph and
                // wind_kph.
                values.put("wind", date.getString("dir"));

                values.put("conditions", caret.getString("conditions"));

                items.add(values);

                // callback forecast Today
                if (i == 0 && listener != null) {
                    listener.onTodayForecast(values, tabIndex);
                }
            }

            if (listener != null) {
                // update daily forecast
                listener.onDailyForecast(items, tabIndex);
            }

        } catch (JSONException e) {
            items = new ArrayList<>();
            e.printStackTrace();
        }

        return items;
    }

}
