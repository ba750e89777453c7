/*
 * Static helpers for a weather app. They format the current or a given time as text, in the device
 * zone or in a named Joda zone. They download a URL's body as a String through HttpURLConnection.
 * They parse location JSON into [location text, latitude, longitude] arrays or into a list of
 * ItemWeatherLocation, and they map numeric condition codes to text. HttpDownloader.download and
 * downloadUrl both delegate to downloadWithTimeout and differ only in the timeout. A failed
 * download yields "", and the array parsers yield null when a key is missing or the text is not
 * JSON, so callers check for those before use. The class holds no mutable state.
 */
package com.dallavan.weatherapp.core;

import android.text.format.DateFormat;
import android.util.Log;

import com.dallavan.weatherapp.models.ItemWeatherLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils2 {
    /**
     * Codes 14 and 15 are the two that getConditionText maps to thunderstorm texts, and
     * isThunderstorm tests only these.
     */
    private static final int CHANCE_THUNDERSTORM = 14;
    private static final int THUNDERSTORM = 15;

    /**
     * get the current date as "EEE.MM/dd/yyyy"
     * @return EEE.MM/dd/yyyy
     */
    public static String currentDate() {
        // No locale is passed, so EEE gives the day abbreviation in the device's default locale,
        // and the time zone is the device default.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE.MM/dd/yyyy");
        Calendar cal = Calendar.getInstance();

        return sdf.format(cal.getTime());
    }

    public static String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault());
        // DateFormat.format(Object) accepts a Long and reads it as milliseconds since the epoch,
        // so a seconds value would print a time near the epoch.
        return sdf.format(timestamp);
    }

    /**
     * "HH:mm"
     * @return String format date time:"HH:mm"
     */
    public static String currentTime() {
        // Uses the device default time zone; getDateAndTimeInZone gives the time for a named zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Calendar cal = Calendar.getInstance();

        return sdf.format(cal.getTime());
    }

    public static String getDateInZone(String zoneId) {
        DateTime now = new DateTime();
        // Joda's forID throws IllegalArgumentException for an unknown id, and this method does not
        // catch it, unlike getDateAndTimeInZone; a null id gives the default zone.
        DateTimeZone tz = DateTimeZone.forID(zoneId);
        // withZone keeps the same instant and changes only the zone used for the fields printed
        // below.
        DateTime localDatenTime = now.withZone(tz);

        return localDatenTime.toString("EEE.MM/dd/yyyy HH:mm");
    }


    /**
     * Falls back to the default time zone if the zone id cannot be used.
     *
     * @param tzCode time zone id
     * @return dateAndTime[]
     * index 0: date EEE.MM/dd/yyyy
     * index 1: time HH:mm
     */
    public static String[] getDateAndTimeInZone(String tzCode) {
        // now is taken once, before the try, so the date and time strings come from the same
        // instant and cannot straddle midnight; the fallback path reuses it in the default zone.
        DateTime now = new DateTime();

        try {
            DateTimeZone tz = DateTimeZone.forID(tzCode);
            DateTime localDatenTime = now.withZone(tz);

            String[] dateAndTime = new String[2];
            dateAndTime[0] = localDatenTime.toString("EEE.MM/dd/yyyy");
            dateAndTime[1] = localDatenTime.toString("HH:mm");

            return dateAndTime;
        } catch (Exception e) {
            String[] dateAndTime = new String[2];
            dateAndTime[0] = now.toString("EEE.MM/dd/yyyy");
            dateAndTime[1] = now.toString("HH:mm");
            return dateAndTime;
        }
    }


    public static String formatEpochString(String epochString) {
        // The string must hold a decimal epoch in milliseconds; otherwise parseLong throws
        // NumberFormatException, which reaches the caller.
        long millis = Long.parseLong(epochString);
        // android.text.format.DateFormat formats in the device's default time zone.
        return DateFormat.format("MM/dd/yyyy HH:mm", new Date(millis)).toString();
    }

    /**
     * The function returns the content of a url
     *
     * @param strUrl : http://
     * @return String contains all content text.
     */
    public static String downloadWithTimeout(String strUrl, int timeoutMills) {
        // One timeout is used for both connect and read.
        Log.d("tag1", "activity_main: " + strUrl);
        StringBuilder data = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            // The cast succeeds only for http and https URLs; another scheme throws
            // ClassCastException, which the generic handler below catches while data is still
            // empty.
            urlConnection = (HttpURLConnection) url.openConnection();
            // A timeout of 0 means no limit for HttpURLConnection; on a timeout the
            // SocketTimeoutException is caught below and no text is returned.
            urlConnection.setReadTimeout(timeoutMills);
            urlConnection.setConnectTimeout(timeoutMills);

            // For an HTTP error status such as 404, getInputStream throws an IOException, so the
            // method returns "" rather than the error body.
            InputStream iStream = urlConnection.getInputStream();

            // No charset is given, so bytes are decoded with the platform default charset,
            // whatever charset the response declares.
            InputStreamReader isReader = new InputStreamReader(iStream);
            int read = -1;
            char[] buff = new char[3000];
            // read returns the number of chars it filled, up to 3000; appending only that many
            // avoids copying stale chars left from an earlier, longer read.
            while ((read = isReader.read(buff)) != -1) {
                data.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            // The URL is parsed before anything is read, so data is still empty here and "" is
            // returned.
            e.printStackTrace();
        } catch (IOException e) {
            // A failed read returns no text rather than the part already read.
            data.setLength(0);
            e.printStackTrace();
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // disconnect runs on success and on failure alike, including when openConnection
                // succeeded but reading failed.
                urlConnection.disconnect();
            }
        }
        // Never null: a failed download returns "".
        return data.toString();
    }


    /**
     * The function returns the content of a url
     *
     * @param strUrl : http://
     * @return String contains all content text.
     */
    public static String downloadUrl(String strUrl) {
        // 0 leaves connect and read without a time limit, as the connection's defaults do.
        return downloadWithTimeout(strUrl, 0);
    }


    /**
     * Returns [region, city and country joined with ", ", latitude, longitude]; for example
     * region_name R, city C and country_name K give "R, C, K". Any missing key throws
     * JSONException, and then the whole result is null, not a partly filled array.
     */
    public static String[] parseIpLocation(String jsonStr) {
        String[] lonlat = new String[3];

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            String locationStr = jsonObject.getString("region_name").concat(", ")
                    .concat(jsonObject.getString("city")).concat(", ")
                    .concat(jsonObject
                            .getString("country_name"));
            String lat = jsonObject.getString("latitude");
            String lon = jsonObject.getString("longitude");

            lonlat[0] = locationStr;
            lonlat[1] = lat;
            lonlat[2] = lon;

        } catch (JSONException e) {
            lonlat = null;
            e.printStackTrace();
        }

        return lonlat;
    }

    /**
     * parse city, country and coordinates from a json response
     *
     * @param jsonStr : response json string
     * @return array of location text, latitude and longitude, or null on error
     */
    public static String[] parseCityCountryLatLon(String jsonStr) {
        String[] lonlat = new String[3];

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            // Reads the flat keys city, country, lat and lon; city C and country K give "C, K".
            String locationStr = jsonObject.getString("city").concat(", ")
                    .concat(jsonObject.getString("country"));

            String lat = jsonObject.getString("lat");
            String lon = jsonObject.getString("lon");

            lonlat[0] = locationStr;
            lonlat[1] = lat;
            lonlat[2] = lon;

        } catch (JSONException e) {
            lonlat = null;
            e.printStackTrace();
        }

        return lonlat;
    }

    public static String[] parseLocationObject(String jsonStr) {
        String[] lonlat = new String[3];

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Unlike parseCityCountryLatLon, the fields sit in a nested "location" object and the
            // country key is country_name; a missing "location" object also yields null.
            jsonObject = jsonObject.getJSONObject("location");

            String locationStr = jsonObject.getString("city").concat(", ")
                    .concat(jsonObject.getString("country_name"));

            String lat = jsonObject.getString("lat");
            String lon = jsonObject.getString("lon");

            lonlat[0] = locationStr;
            lonlat[1] = lat;
            lonlat[2] = lon;

        } catch (JSONException e) {
            lonlat = null;
            e.printStackTrace();
        }

        return lonlat;
    }

    /**
     * Only the first entry of the results array is used; an empty array makes getJSONObject(0)
     * throw, and the method then returns "" as it does for any other JSON error.
     */
    public static String parseFormattedAddress(String jsonStr) {
        String formattedAddress = "";
        try {
            JSONObject jsonObjectTemp = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObjectTemp.getJSONArray("results");
            jsonObjectTemp = jsonArray.getJSONObject(0);
            formattedAddress = jsonObjectTemp.getString("formatted_address");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return formattedAddress;
    }

    public static ArrayList<ItemWeatherLocation> parseSuggestions(String jsonStr) {
        ArrayList<ItemWeatherLocation> listItem = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The key is upper-case RESULTS; a missing key yields an empty list, and an error
            // partway through returns the items added before it.
            JSONArray jsonArr = jsonObject.getJSONArray("RESULTS");

            int size = jsonArr.length();
            Logger.debug("SuggestLocation", "1size="+size);
            for (int index = 0; index < size; index++) {
                // Name cleanup runs the longest pattern first: "A, (null)" loses ", (null)" and
                // becomes "A", and "(null)" alone becomes "". The last replace also removes the
                // letters null anywhere else in a name.
                JSONObject obj = jsonArr.getJSONObject(index);

                // change name if value contains "(null)", "null"
                String name = obj.getString("name").replace(",(null)", "")
                        .replace(", (null)", "").replace("(null)", "")
                        .replace("null", "");

                // The item is built before the coordinate check, so an entry rejected below is
                // simply dropped; lat and lon must be numeric strings, since Double.parseDouble
                // runs on them.
                ItemWeatherLocation item = new ItemWeatherLocation(name,
                        Double.parseDouble(obj.getString("lat")), Double.parseDouble(obj.getString("lon")));

                // -9999 marks a missing coordinate
                if (Double.parseDouble(obj.getString("lat")) != -9999.0
                        && Double.parseDouble(obj.getString("lon")) != -9999.0) {
                    // An item is kept only when both lat and lon differ from -9999; a single -9999
                    // coordinate drops the entry.
                    listItem.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listItem;
    }


    /**
     * check if the conditionCode is THUNDERSTORM or not.
     * @param conditionCode
     * @return true if conditionCode is thunderstorm (14/15)
     */
    public static boolean isThunderstorm(String conditionCode) {
        // When the parsed result equals WeatherUtils.INVALID_INT, the text is treated as having no
        // code and false is returned.
        int code = WeatherUtils.parseIntOrDefault(conditionCode);
        if (code == WeatherUtils.INVALID_INT) {
            return false;
        }
        // Case 14 falls through to 15, so both return true; every other code reaches the false at
        // the end.
        switch (code) {
            case CHANCE_THUNDERSTORM:
            case THUNDERSTORM:
                return true;
        }
        return false;
    }

    public static String getConditionText(String conditionCode) {
        String condition = "";
        // Codes 1 to 24 map to display text, for example "13" gives "Rain"; an invalid code or any
        // number outside that range gives "".
        int code = WeatherUtils.parseIntOrDefault(conditionCode);
        if (code == WeatherUtils.INVALID_INT) {
            return "";
        }
        switch (code) {
            case 1:
                condition = "Clear";
                break;
            case 2:
                condition = "Partly Cloudy";
                break;
            case 3:
                condition = "Mostly Cloudy";
                break;
            case 4:
                condition = "Cloudy";
                break;
            case 5:
                condition = "Hazy";
                break;
            case 6:
                condition = "Foggy";
                break;
            case 7:
                condition = "Very Hot";
                break;
            case 8:
                condition = "Very Cold";
                break;
            case 9:
                condition = "Blowing Snow";
                break;
            case 10:
                condition = "Chance of Showers";
                break;
            case 11:
                condition = "Showers";
                break;
            case 12:
                condition = "Chance of Rain";
                break;
            case 13:
                condition = "Rain";
                break;
            case 14:
                condition = "Chance of a Thunderstorm";
                break;
            case 15:
                condition = "Thunderstorm";
                break;
            case 16:
                condition = "Flurries";
                break;
            case 17:
                condition = "OMITTED";
                break;
            case 18:
                condition = "Chance of Snow Showers";
                break;
            case 19:
                condition = "Snow Showers";
                break;
            case 20:
                condition = "Chance of Snow";
                break;
            case 21:
                condition = "Snow";
                break;
            case 22:
                condition = "Chace of Ice Pellets";
                break;
            case 23:
                condition = "Ice Pellets";
                break;
            case 24:
                condition = "Blizzard";
                break;
            default:
                condition = "";
        }

        return condition;
    }


    /**
     * Interface fields are implicitly public static final, so these are compile-time constants 0
     * to 3 that can be used as switch cases.
     */
    public interface ResultCodes {
        int CODE_ZERO = 0;
        int CODE_ONE = 1;
        int CODE_TWO = 2;
        int CODE_THREE = 3;

    }
}
