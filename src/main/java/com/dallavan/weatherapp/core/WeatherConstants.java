/*
 * Holds the string keys used across the weather code. ViewIds name the text views in the map built
 * by WeatherViewBinder.mapViews and read by updateViews. UnitSuffixes are appended to values for
 * display. The four key groups name entries in the maps for current conditions, daily forecasts,
 * hourly forecasts and sun times. Interface fields are implicitly public static final.
 */
package com.dallavan.weatherapp.core;

public interface WeatherConstants {
    /**
     * updateViews checks each id with containsKey, so a screen shows only the fields whose views
     * it has mapped.
     */
    interface ViewIds {
        String TEMP_TV = "tv_temp";
        String WIND_TV = "tv_wind";
        String WEATHER_STATUS_TV = "tv_weather_status";
        String HUMIDITY_TV = "tv_humidity";
        String PRECIP_TV = "tv_precip";
        String WIND_CHILL_TV = "tv_wind_chill";
        String DEW_POINT_TV = "tv_dew_point";
        String PRESSURE_TV = "tv_pressure";
        String TEMP_MAX_TV = "tv_temp_max";
        String TEMP_MIN_TV = "tv_temp_min";
        String TEMP_HIGHLOW_TV = "tv_temp_highlow";
        String TIME_TV = "tv_time";
        String DATE_TV = "tv_date";
        String TIMEDATE_TV = "tv_timedate";
        String SUNRISE_TV = "tv_sunrise";
        String SUNSET_TV = "tv_sunset";
    }

    /**
     * Most suffixes start with a space so they can follow a number directly: "12" plus KPH gives
     * "12 kph", and SEPARATOR joins direction and speed as "NW | 12 kph". DEGREE_SYMBOL and
     * PERCENT have no space, as in "21°".
     */
    interface UnitSuffixes {
        String MPH = " mph";
        String KPH = " kph";
        String SEPARATOR = " | ";
        String INCHES = " in";
        String MILLIMETERS = " mm";
        String MILLIBARS = " mbar";
        String DEGREE_SYMBOL = "\u00B0";
        String PERCENT = "%";
        String MILES = " mi";
        String KILOMETERS = " km";
    }

    /**
     * Hashmap key for current weather API
     */
    interface CurrentConditionKeys {
        /**
         * updateViews reads these keys, DailyForecastKeys and SunTimeKeys all from one values map,
         * so they share a single key space.
         */
        String TEMP_F = "temp_f";
        String TEMP_C = "temp_c";
        String CURRENT_WIND_DIR = "wind_dir";
        String CURRENT_WIND_MPH = "wind_mph";
        String WEATHER = "weather";
        String RELATIVE_HUMIDITY = "relative_humidity";
        String PRECIP_TODAY_IN = "precip_today_in";
        String PRECIP_TODAY_METRIC = "precip_today_metric";
        String WINDCHILL_F = "windchill_f";
        String WINDCHILL_C = "windchill_c";
        String DEWPOINT_F = "dewpoint_f";
        String DEWPOINT_C = "dewpoint_c";
        String PRESSURE_IN = "pressure_in";
        String PRESSURE_MB = "pressure_mb";
        /**
         * "icon_url" is also DAILY_ICON_URL and HourlyForecastKeys.ICON_URL, so a map that mixes
         * groups can hold only one of these values.
         */
        String CURRENT_ICON_URL = "icon_url";
        String CURRENT_WIND_KPH = "wind_kph";
        String VISIBILITY_MI = "visibility_mi";
        String VISIBILITY_KM = "visibility_km";
    }

    /**
     * Hashmap key for daily weather API
     */
    interface DailyForecastKeys {
        String DAY = "day";
        String MONTH_NAME = "month";
        String WEEKDAY_SHORT = "weekday_short";
        String TZ_LONG = "tz_long";
        String HIGH_CELSIUS = "high_celsius";
        String HIGH_FAHRENHEIT = "high_fahrenheit";
        String LOW_CELSIUS = "low_celsius";
        String LOW_FAHRENHEIT = "low_fahrenheit";
        String DAILY_ICON_URL = "icon_url";
        String AVE_HUMIDITY = "avehumidity";
        String QPF_IN = "qpf_in";
        String QPF_MM = "qpf_mm";
        /**
         * This is the same string as CurrentConditionKeys.CURRENT_WIND_MPH.
         */
        String WIND_MPH = "wind_mph";
        String WIND = "wind";
        String CONDITIONS = "conditions";
        String WIND_KPH = "wind_kph";
    }

    /**
     * Hashmap key for hourly API
     */
    interface HourlyForecastKeys {
        /**
         * buildHourlyItems joins HOUR and MINUTE with a colon and picks TEMP_METRIC or
         * TEMP_ENGLISH according to the Celsius setting.
         */
        String HOUR = "hour";
        String MINUTE = "min";
        String TEMP_METRIC = "temp_metric";
        String TEMP_ENGLISH = "temp_english";
        String ICON_URL = "icon_url";
        String HUMIDITY = "humidity";
        String WINDCHILL_ENGLISH = "windchill_english";
        String WINDCHILL_METRIC = "windchill_metric";
        String POP = "pop";
        String DEWPOINT_ENGLISH = "dewpoint_english";
        String DEWPOINT_METRIC = "dewpoint_metric";
        String SKY = "sky";
        String MSLP_ENGLISH = "mslp_english";
        String MSLP_METRIC = "mslp_metric";
        String WIND_DIR = "dir";
        String MONTH_DAY = "mday";
        String MONTH = "mon";
        String FORECAST_CODE = "fctcode";
        String CONDITION = "condition";
    }

    /**
     * Hashmap key for Sunrise time API
     */
    interface SunTimeKeys {
        /**
         * Hour and minute are stored separately; updateViews joins them as "6:42" before any
         * 12-hour conversion.
         */
        String SUNRISE_HOUR = "sunrise_hour";
        String SUNRISE_MINUTE = "sunrise_minute";
        String SUNSET_HOUR = "sunset_hour";
        String SUNSET_MINUTE = "sunset_minute";
    }
}
