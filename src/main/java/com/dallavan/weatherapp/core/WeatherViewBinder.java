/*
 * Turns parsed weather maps into display text. updateViews writes current-condition, daily and
 * sun-time values into whichever text views the caller put into the map from mapViews, choosing
 * units from the static WeatherUtils.Settings flags. The three build methods turn a list of
 * forecast maps into ForecastSummary or ForecastDay items, one per map in list order. Settings are
 * read at call time, so a settings change shows only after these methods run again. A missing
 * value is concatenated as the text "null" wherever a suffix or separator is appended.
 */
package com.dallavan.weatherapp.core;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ForecastDay;
import com.dallavan.weatherapp.models.ForecastSummary;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherViewBinder {
    /**
     * Every block is guarded by containsKey on views, so unmapped fields are skipped, while values
     * are fetched without checks. useCelsius picks temperatures, useKilometers picks metric wind,
     * precipitation and pressure, and use24HourFormat picks the time format.
     */
    public static void updateViews(HashMap<String, TextView> views, HashMap<String, String> values) {
        // Only the current temperature is guarded on values, so a missing reading leaves the view
        // empty instead of showing "null". No unit suffix is added to it.
        String tempCelsius = "";
        if (values.containsKey(WeatherConstants.CurrentConditionKeys.TEMP_C)) {
            tempCelsius += values.get(WeatherConstants.CurrentConditionKeys.TEMP_C);
        }
        String tempFahrenheit = "";
        if (values.containsKey(WeatherConstants.CurrentConditionKeys.TEMP_F)) {
            tempFahrenheit += values.get(WeatherConstants.CurrentConditionKeys.TEMP_F);
        }
        if (views.containsKey(WeatherConstants.ViewIds.TEMP_TV)) {
            String temp = !WeatherUtils.Settings.useCelsius ? tempFahrenheit : tempCelsius;
            views.get(WeatherConstants.ViewIds.TEMP_TV).setText(temp);
        }
        String wind;
        if (views.containsKey(WeatherConstants.ViewIds.WIND_TV)) {
            if (WeatherUtils.Settings.useKilometers) {
                wind = values.get(WeatherConstants.CurrentConditionKeys.CURRENT_WIND_KPH) + WeatherConstants.UnitSuffixes.KPH;
            } else {
                wind = values.get(WeatherConstants.CurrentConditionKeys.CURRENT_WIND_MPH) + WeatherConstants.UnitSuffixes.MPH;
            }
            // Shows direction, separator and speed, e.g. "NW | 12 kph".
            views.get(WeatherConstants.ViewIds.WIND_TV).setText(values.get(WeatherConstants.CurrentConditionKeys.CURRENT_WIND_DIR) + WeatherConstants.UnitSuffixes.SEPARATOR + wind);
        }
        if (views.containsKey(WeatherConstants.ViewIds.WEATHER_STATUS_TV)) {
            views.get(WeatherConstants.ViewIds.WEATHER_STATUS_TV).setText(values.get(WeatherConstants.CurrentConditionKeys.WEATHER));
        }
        if (views.containsKey(WeatherConstants.ViewIds.HUMIDITY_TV)) {
            views.get(WeatherConstants.ViewIds.HUMIDITY_TV).setText(values.get(WeatherConstants.CurrentConditionKeys.RELATIVE_HUMIDITY));
        }
        if (views.containsKey(WeatherConstants.ViewIds.PRECIP_TV)) {
            // Following the kilometer setting, metric precipitation pairs with millimeters and
            // imperial with inches.
            String precip = WeatherUtils.Settings.useKilometers ? values.get(WeatherConstants.CurrentConditionKeys.PRECIP_TODAY_METRIC) + WeatherConstants.UnitSuffixes.MILLIMETERS : values.get(WeatherConstants.CurrentConditionKeys.PRECIP_TODAY_IN) + WeatherConstants.UnitSuffixes.INCHES;
            views.get(WeatherConstants.ViewIds.PRECIP_TV).setText(precip);
        }
        if (views.containsKey(WeatherConstants.ViewIds.WIND_CHILL_TV)) {
            String windChill = WeatherUtils.Settings.useCelsius ? values.get(WeatherConstants.CurrentConditionKeys.WINDCHILL_C) : values.get(WeatherConstants.CurrentConditionKeys.WINDCHILL_F);
            views.get(WeatherConstants.ViewIds.WIND_CHILL_TV).setText(windChill);
        }
        if (views.containsKey(WeatherConstants.ViewIds.DEW_POINT_TV)) {
            String dewPoint = WeatherUtils.Settings.useCelsius ? values.get(WeatherConstants.CurrentConditionKeys.DEWPOINT_C) : values.get(WeatherConstants.CurrentConditionKeys.DEWPOINT_F);
            views.get(WeatherConstants.ViewIds.DEW_POINT_TV).setText(dewPoint + WeatherConstants.UnitSuffixes.DEGREE_SYMBOL);
        }
        if (views.containsKey(WeatherConstants.ViewIds.PRESSURE_TV)) {
            // With kilometers on, pressure comes from the millibar value, e.g. "1013 mbar";
            // otherwise it reads like "29.92 in".
            String pressure = WeatherUtils.Settings.useKilometers ? values.get(WeatherConstants.CurrentConditionKeys.PRESSURE_MB) + WeatherConstants.UnitSuffixes.MILLIBARS : values.get(WeatherConstants.CurrentConditionKeys.PRESSURE_IN) + WeatherConstants.UnitSuffixes.INCHES;
            views.get(WeatherConstants.ViewIds.PRESSURE_TV).setText(pressure);
        }
        if (views.containsKey(WeatherConstants.ViewIds.TEMP_MAX_TV)) {
            // The daily high and low keys are read from the same values map as the current
            // conditions.
            String highCelsius = values.get(WeatherConstants.DailyForecastKeys.HIGH_CELSIUS);
            String highFahrenheit = values.get(WeatherConstants.DailyForecastKeys.HIGH_FAHRENHEIT);
            String highTemp = !WeatherUtils.Settings.useCelsius ? highFahrenheit : highCelsius;
            views.get(WeatherConstants.ViewIds.TEMP_MAX_TV).setText(highTemp + WeatherConstants.UnitSuffixes.DEGREE_SYMBOL);
        }
        if (views.containsKey(WeatherConstants.ViewIds.TEMP_MIN_TV)) {
            String lowTemp = WeatherUtils.Settings.useCelsius ? values.get(WeatherConstants.DailyForecastKeys.LOW_CELSIUS) : values.get(WeatherConstants.DailyForecastKeys.LOW_FAHRENHEIT);
            views.get(WeatherConstants.ViewIds.TEMP_MIN_TV).setText(lowTemp + WeatherConstants.UnitSuffixes.DEGREE_SYMBOL);
        }
        // Both the time view and the date view must be mapped; otherwise neither is set.
        if (views.containsKey(WeatherConstants.ViewIds.TIME_TV) && views.containsKey(WeatherConstants.ViewIds.DATE_TV)) {
            String[] timeAndDate;
            Logger.debug("tz_long=" + values.get(WeatherConstants.DailyForecastKeys.TZ_LONG));
            // Element 0 of the returned array goes to the date view and element 1 to the time
            // view.
            timeAndDate = WeatherUtils2.getDateAndTimeInZone(values.get(WeatherConstants.DailyForecastKeys.TZ_LONG));
            Logger.debug("time_zone: time=" + timeAndDate[0] + "_" + "date=" + timeAndDate[1]);
            if (views.containsKey(WeatherConstants.ViewIds.TIME_TV)) {
                if (!WeatherUtils.Settings.use24HourFormat) {
                    views.get(WeatherConstants.ViewIds.TIME_TV).setText(WeatherUtils.to12Hour(timeAndDate[1]));
                } else {
                    // In 24-hour mode "14:05" becomes "14 : 05". A time that does not split into
                    // exactly two parts, such as one with seconds, leaves the view's previous text
                    // in place.
                    String[] detailTime = timeAndDate[1].split(":");
                    if (detailTime.length == 2) {
                        views.get(WeatherConstants.ViewIds.TIME_TV).setText(detailTime[0] + " : " + detailTime[1]);
                    }
                }
            }
            if (views.containsKey(WeatherConstants.ViewIds.DATE_TV)) {
                views.get(WeatherConstants.ViewIds.DATE_TV).setText(timeAndDate[0]);
            }
        }
        if (views.containsKey(WeatherConstants.ViewIds.SUNRISE_TV)) {
            // Hour and minute join as "6:42" and go through to12Hour only when 24-hour format is
            // off.
            String sunriseTime = values.get(WeatherConstants.SunTimeKeys.SUNRISE_HOUR) + ":" + values.get(WeatherConstants.SunTimeKeys.SUNRISE_MINUTE);
            String sunrise = !WeatherUtils.Settings.use24HourFormat ? WeatherUtils.to12Hour(sunriseTime) : sunriseTime;
            views.get(WeatherConstants.ViewIds.SUNRISE_TV).setText(sunrise);
        }
        if (views.containsKey(WeatherConstants.ViewIds.SUNSET_TV)) {
            String sunsetTime = values.get(WeatherConstants.SunTimeKeys.SUNSET_HOUR) + ":" + values.get(WeatherConstants.SunTimeKeys.SUNSET_MINUTE);
            String sunset = !WeatherUtils.Settings.use24HourFormat ? WeatherUtils.to12Hour(sunsetTime) : sunsetTime;
            views.get(WeatherConstants.ViewIds.SUNSET_TV).setText(sunset);
        }
    }

    /**
     * Builds one ForecastSummary per map, in list order, holding the time "hour:min", the icon URL
     * and the temperature with a degree sign. An empty list gives an empty list.
     */
    public static List<ForecastSummary> buildHourlyItems(List<HashMap<String, String>> hourlyForecast) {
        List<ForecastSummary> items = new ArrayList<>();
        for (int i = 0; i < hourlyForecast.size(); i++) {
            HashMap<String, String> map = hourlyForecast.get(i);
            String hour = map.get(WeatherConstants.HourlyForecastKeys.HOUR);
            String min = map.get(WeatherConstants.HourlyForecastKeys.MINUTE);
            String time = hour + ":" + min;
            String convertedTime;
            if (WeatherUtils.Settings.use24HourFormat) {
                convertedTime = time;
            } else {
                convertedTime = WeatherUtils.to12Hour(time);
            }

            String icon = map.get(WeatherConstants.HourlyForecastKeys.ICON_URL);
            String temp;
            if (WeatherUtils.Settings.useCelsius) {
                temp = map.get(WeatherConstants.HourlyForecastKeys.TEMP_METRIC);
            } else {
                temp = map.get(WeatherConstants.HourlyForecastKeys.TEMP_ENGLISH);
            }
            // A missing temperature becomes "null°", because concatenation turns null into the
            // text "null".
            temp += WeatherConstants.UnitSuffixes.DEGREE_SYMBOL;
            ForecastSummary item = new ForecastSummary(convertedTime, icon, temp);
            items.add(item);
        }
        return items;
    }

    /**
     * Works like buildHourlyItems, but uses the short weekday as the label and keeps high and low
     * as separate strings, each with a degree sign.
     */
    public static List<ForecastDay> buildDailyItems(List<HashMap<String, String>> dailyForecast) {
        List<ForecastDay> items = new ArrayList<>();
        for (int i = 0; i < dailyForecast.size(); i++) {
            HashMap<String, String> map = dailyForecast.get(i);
            String dayOfWeek = map.get(WeatherConstants.DailyForecastKeys.WEEKDAY_SHORT);
            String icon = map.get(WeatherConstants.DailyForecastKeys.DAILY_ICON_URL);

            String high;
            String low;
            if (WeatherUtils.Settings.useCelsius) {
                high = map.get(WeatherConstants.DailyForecastKeys.HIGH_CELSIUS);
                low = map.get(WeatherConstants.DailyForecastKeys.LOW_CELSIUS);
            } else {
                high = map.get(WeatherConstants.DailyForecastKeys.HIGH_FAHRENHEIT);
                low = map.get(WeatherConstants.DailyForecastKeys.LOW_FAHRENHEIT);
            }

            high += WeatherConstants.UnitSuffixes.DEGREE_SYMBOL;
            low += WeatherConstants.UnitSuffixes.DEGREE_SYMBOL;

            ForecastDay item = new ForecastDay(dayOfWeek, icon, high, low);
            items.add(item);
        }
        return items;
    }

    /**
     * Packs each day into a ForecastSummary whose text is the high, a tilde and the low, e.g. "25°
     * ~ 14°".
     */
    public static List<ForecastSummary> buildDaySummaries(List<HashMap<String, String>> dailyForecast) {
        List<ForecastSummary> items = new ArrayList<>();
        for (int i = 0; i < dailyForecast.size(); i++) {
            HashMap<String, String> map = dailyForecast.get(i);
            String high;
            String low;

            high = WeatherUtils.Settings.useCelsius ? map.get(WeatherConstants.DailyForecastKeys.HIGH_CELSIUS) :
                    map.get(WeatherConstants.DailyForecastKeys.HIGH_FAHRENHEIT);

            low = WeatherUtils.Settings.useCelsius ? map.get(WeatherConstants.DailyForecastKeys.LOW_CELSIUS) :
                    map.get(WeatherConstants.DailyForecastKeys.LOW_FAHRENHEIT);

            high += WeatherConstants.UnitSuffixes.DEGREE_SYMBOL;
            low += WeatherConstants.UnitSuffixes.DEGREE_SYMBOL;

            String summaryTemp = high + " ~ " + low;

            ForecastSummary item = new ForecastSummary(map.get(WeatherConstants.DailyForecastKeys.WEEKDAY_SHORT),
                    map.get(WeatherConstants.DailyForecastKeys.DAILY_ICON_URL),
                    summaryTemp);
            items.add(item);
        }
        return items;

    }

    /**
     * Sets the listener and a label made of the more string resource followed by " >>".
     */
    public static void setMoreLink(Context context, TextView more, View.OnClickListener listener) {
        more.setOnClickListener(listener);
        more.setText(context.getString(R.string.more) + " >>");
    }

    /**
     * Add the views to a hashmap
     *
     * @param viewMap Map that stores ids and views
     * @param ids     view ids
     * @param views   views to add to map
     * @return hashmap
     */
    public static HashMap<String, TextView> mapViews(HashMap<String, TextView> viewMap, String[] ids, TextView[] views) {
        // Mismatched lengths add nothing and return the map unchanged.
        if (views.length != ids.length) {
            return viewMap;
        }
        // Puts ids[i] with views[i] into the caller's map, which is changed in place and returned.
        // A repeated id keeps the later view.
        for (int i = 0; i < views.length; i++) {
            viewMap.put(ids[i], views[i]);
        }
        return viewMap;
    }
}
