/*
 * Posts a weather notification built from the first saved location's one-day forecast when this
 * receiver fires and the device is online. onReceive starts an AsyncTask on the thread pool.
 * onPreExecute creates an empty LocationInfo, doInBackground downloads the forecast and parses it
 * into that object, and onPostExecute posts the notification once a condition text has been
 * parsed. The LocationInfo is shared by the background and main-thread steps, and only the
 * background step writes it, which the task runs before onPostExecute.
 */
package com.dallavan.weatherapp.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.core.HttpDownloader;
import com.dallavan.weatherapp.core.LanguageLoader;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.core.WeatherUtils.Settings;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.LocationInfo;
import com.tplay.local.weatherpro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context appContext, Intent intent) {
        Logger.debug("PredictReceiver 1111");
        // Offline, the receiver returns before any task starts, so any notification already shown
        // stays unchanged.
        boolean isOnline = WeatherUtils.isNetworkConnected(appContext);
        if (!isOnline) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            private Context context = appContext;
            // Filled by parseForecast on the background thread and read by notifyIfReady and
            // showNotification on the main thread.
            private LocationInfo weatherInfo;

            @Override
            protected void onPreExecute() {
                // Created on the main thread before doInBackground runs, so parseForecast always
                // has an object to write into.
                weatherInfo = new LocationInfo();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return loadForecast(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyIfReady(aVoid);
            }

            protected Void loadForecast(Void... params) {
                ItemWeatherLocation location;
                // With no saved locations nothing is downloaded, and notifyIfReady repeats the
                // same check before posting.
                if (WeatherUtils.loadLocations().size() > 0) {
                    // Only the first location, index 0, is used for the notification.
                    location = WeatherUtils.loadLocations().get(0);

                    String key = appContext.getResources().getString(R.string.api_key);
                    String lang = LanguageLoader.detectLanguage(appContext);
                    String lat = "" + location.getLatitude(), lon = "" + location.getLongitude();
                    // The URL comes from a string resource template filled in order with the API
                    // key, the detected language, the latitude and the longitude, and the
                    // coordinates are turned into text by plain string concatenation.
                    String url = context.getResources().getString(R.string.api_forecast10day, key, lang, lat, lon);
                    String response = HttpDownloader.download(url);

                    parseResponse(response);
                }
                return null;
            }

            // The notification is posted only when the stored condition text is
            // non-empty. parseForecast sets it after both temperatures and the icon URL, so a
            // parse that fails before that point shows nothing.
            protected void notifyIfReady(Void voids) {
                if (WeatherUtils.loadLocations().size() > 0) {
                    if (weatherInfo != null && !weatherInfo.getCondition().isEmpty()) {
                        showNotification();
                    }
                }
            }

            private void showNotification() {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                Notification notification = mBuilder.build();

                RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.notification);
                if (weatherInfo != null) {
                    // As parseForecast fills the fields: temperature holds "min - max", condition
                    // holds the condition text and localTime holds the local time.
                    setTextOrHide(remoteViews, R.id.tv_name_location, weatherInfo.getTemperature());
                    setTextOrHide(remoteViews, R.id.tv_weather_status, weatherInfo.getCondition());
                    setTextOrHide(remoteViews, R.id.tv_time, weatherInfo.getLocalTime());
                    // The temperature slot is hidden because the min–max range is shown in the
                    // tv_name_location view instead.
                    remoteViews.setViewVisibility(R.id.tv_temperature, View.GONE);

                    if (!weatherInfo.getIconUrl().isEmpty()) {
                        try {
                            // the drawable is named after the file name of the icon url
                            String url = weatherInfo.getIconUrl();
                            // Keeps the text between the last slash and the last dot, so a URL
                            // ending in "/icons/clear.gif" gives "clear" and the drawable name
                            // "ic_clear". A URL without a dot makes substring throw, and the catch
                            // below absorbs it, so no icon is set.
                            String iconName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                            String drawableName = "ic_" + iconName;
                            // getIdentifier returns 0 when no drawable of that name is packaged.
                            int imageResource = appContext.getResources().getIdentifier(
                                    drawableName, "drawable", appContext.getPackageName());
                            remoteViews.setImageViewResource(R.id.iv_weather_icon, imageResource);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    remoteViews.setViewVisibility(R.id.iv_sync, View.GONE);
                }
                // Setting contentView makes the notification show this custom layout instead of
                // the builder's standard one.
                notification.contentView = remoteViews;

                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Because the notification id is fixed, each run replaces the previous weather
                // notification instead of adding another.
                mNotificationManager.notify(414, notification);
            }

            // Empty or null text hides the view rather than leaving a blank line in the layout.
            private void setTextOrHide(RemoteViews remoteViews, int resId, String text) {
                if (text != null && !text.isEmpty()) {
                    remoteViews.setTextViewText(resId, text);
                } else {
                    remoteViews.setViewVisibility(resId, View.GONE);
                }
            }

            private void parseResponse(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    // A response without a "forecast" object, or text that is not JSON, is logged
                    // and leaves weatherInfo untouched, so no notification is posted.
                    JSONObject fcst = root.getJSONObject("forecast");
                    parseForecast(fcst);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void parseForecast(JSONObject fcst) {
                try {
                    JSONObject simpleFcst = fcst.getJSONObject("simpleforecast");
                    JSONArray days = simpleFcst.getJSONArray("forecastday");
                    // Only the first forecastday entry is read, and an empty array throws
                    // JSONException before any field is set.
                    JSONObject day = days.getJSONObject(0);
                    JSONObject dateObject = day.getJSONObject("date");

                    JSONObject high = day.getJSONObject("high");
                    String maxC = high.getString("celsius");
                    String maxF = high.getString("fahrenheit");
                    // Only the Celsius high is checked. When parseIntOrDefault gives INVALID_INT,
                    // both units become "--", so with Celsius on and a low of 12 the text reads
                    // "12° - --°".
                    if (WeatherUtils.parseIntOrDefault(maxC) == WeatherUtils.INVALID_INT) {
                        maxC = "--";
                        maxF = "--";
                    }
                    // Settings.useCelsius picks which unit's strings are shown, and a degree sign
                    // is appended without a unit letter.
                    String max = Settings.useCelsius ? maxC : maxF;
                    max += "\u00B0";

                    JSONObject low = day.getJSONObject("low");
                    String minC = low.getString("celsius");
                    String minF = low.getString("fahrenheit");
                    String min = Settings.useCelsius ? minC : minF;
                    min += "\u00B0";
                    // Stored as "min - max", for example "8° - 15°".
                    weatherInfo.setTemperature(min + " - " + max);

                    String condIcon = day.getString("icon_url");
                    weatherInfo.setIconUrl(condIcon);
                    String condText = day.getString("conditions");
                    weatherInfo.setCondition(condText);

                    String tzLong = dateObject.getString("tz_long");
                    String[] dateAndTime = WeatherUtils2.getDateAndTimeInZone(tzLong);
                    // Element 1 of the zone result is taken as the time, and it is converted with
                    // to12Hour unless the 24-hour setting is on.
                    String prefTime = Settings.use24HourFormat ? dateAndTime[1] : WeatherUtils.to12Hour(dateAndTime[1]);
                    weatherInfo.setLocalTime(prefTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
