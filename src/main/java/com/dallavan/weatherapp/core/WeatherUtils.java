/*
 * Static helpers for a weather app. They map weather and temperature values to drawable resources,
 * reformat time strings, and save locations and a widget snapshot as JSON text through
 * PrefsManager. They also wrap Android services such as connectivity, location, dialogs,
 * fragments, the keyboard, alarms, notifications and bitmap decoding. saveLocations/loadLocations
 * share the key "EXTRA_LIST_LOC" and their field names, and saveWidget/loadWidget do the same with
 * "EXTRA_WIDGET". scheduleDailyAlarm and cancelAlarm share a request-code counter stored under
 * "REQUEST_CODE_NOTIFIER". The Settings flags are written by setOption and read by
 * setTemperatureUnitLabel.
 */
package com.dallavan.weatherapp.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.receivers.PredictReceiver;
import com.bumptech.glide.Glide;
import com.crs.dialog.CrsDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tplay.local.weatherpro.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils {
    /**
     * Sentinel returned by parseIntOrDefault and parseFloatOrDefault when parsing fails, and
     * checked by parseTime; a string that really holds -999 cannot be told apart from a failure.
     */
    public static final int INVALID_INT = -999;
    private static final int NOT_SET = -1;

    /**
     * Parses temp as an int, so a non-integer string throws NumberFormatException to the caller.
     * Values from -130 to 140 become a drawable name: prefix "f" for zero and above, "ft" for
     * negatives, then the absolute value. For example "72" gives "f72" and "-5" gives "ft5".
     * Values outside the range return ic_stat_custom. If no drawable has the built name,
     * getIdentifier returns 0.
     */
    public static int getTempIconResId(Context con, String temp) {
        int tempFahreinheit = Integer.parseInt(temp);
        String prefix = (tempFahreinheit >= 0) ? "f" : "ft";
        return tempFahreinheit >= -130 && tempFahreinheit <= 140 ? con.getResources().getIdentifier(prefix + Math.abs(tempFahreinheit), "drawable", con.getPackageName()) : R.drawable.ic_stat_custom;
    }

    /**
     * Reads "H:mm" and writes "hh:mm aa" with the default locale's AM/PM markers, e.g. "13:05"
     * becomes "01:05 PM". On a ParseException the input string is returned unchanged.
     */
    public static String to12Hour(String time) {
        try {
            SimpleDateFormat _24HourSDF = new SimpleDateFormat("H:mm");
            Date _24HourDt = _24HourSDF.parse(time);
            time = new SimpleDateFormat("hh:mm aa").format(_24HourDt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Inverse of to12Hour: "01:05 PM" becomes "13:05" and "12:30 AM" becomes "0:30", since H is
     * not zero-padded. Unparseable input is returned as given.
     */
    public static String to24Hour(String time) {
        try {
            SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm aa");
            Date _12HourDt = _12HourSDF.parse(time);
            time = new SimpleDateFormat("H:mm").format(_12HourDt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * start play store for rating this app
     */
    public static void rateApp(Context activity) {
        // Tries the market: scheme first so an installed store app handles the request; the web
        // page is only the fallback.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        // make sure it does NOT open in the stack of your activity
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            // if GP not present on device, open web browser
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            // This fallback start is not guarded, so if no app can open the web URL either,
            // ActivityNotFoundException reaches the caller.
            activity.startActivity(webIntent);
        }
    }

    /**
     * Sends plain text of the form "<package>: <store URL>" through a chooser, so the user picks
     * the target app each time instead of a default being remembered.
     */
    public static void shareApp(Context activity) {
        String packageName = activity.getPackageName();
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, packageName + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        share.setType("text/plain");
        activity.startActivity(Intent.createChooser(share, "Share"));
    }

    public static void showCrsDialog(final AppCompatActivity con) {
        // Uses the activity's support fragment manager with a fixed tag, so the dialog is restored
        // with the activity's fragments.
        new CrsDialogFragment().show(con.getSupportFragmentManager(), "CrsDialogFragment");
    }

    /**
     * Returns true only when an active network exists and its type is Wi-Fi or mobile; any other
     * type, or no active network, gives false. Only the type is checked, not whether the
     * connection is fully established.
     */
    public static boolean isNetworkConnected(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
            return false;
        }
        return false;
    }

    public static boolean isLocationEnabled(Context con) {
        // True if either the GPS or the network provider is enabled; the same test is repeated in
        // isLocationServiceOn.
        LocationManager locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Shows a dialog that cannot be dismissed with back or an outside touch. "Yes" opens the
     * system location settings with startActivityForResult, so the caller's onActivityResult
     * receives requestCode and can check again. "No" just cancels the dialog.
     */
    public static void showGpsDialog(final AppCompatActivity activity, final int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.messageNoGps))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // No explicit dismiss is needed here because AlertDialog buttons dismiss
                        // the dialog after their listener runs.
                        activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Same pattern as showGpsDialog, but "yes" opens the Wi-Fi settings screen; there is no route
     * to mobile-data settings.
     */
    public static void showNetworkDialog(final AppCompatActivity activity, final int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.network))
                .setMessage(activity.getString(R.string.msg_network_setttings))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), requestCode);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * callback may be null, in which case the buttons only close the dialog. When cancelable is
     * true, back or an outside touch closes the dialog without calling either callback method.
     */
    public static void showConfirmDialog(final Context con, final String title, String msg, boolean cancelable, final DialogCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        if (callback != null) {
                            // The callback runs before the dialog is dismissed, so it receives a
                            // dialog that is still showing.
                            callback.onPositive(dialog);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        if (callback != null) {
                            callback.onNegative(dialog);
                        }
                        // cancel() rather than dismiss() also fires any cancel listener, though
                        // this builder sets none.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    public static int[] toIntArray(final List<Integer> list) {
        // A null element in the list throws NullPointerException when unboxed into the int array.
        final int ret[] = new int[list.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Blocking download run on the calling thread; Android rejects network access on the main
     * thread, so call this from a background thread. Returns null on any IOException, or when
     * BitmapFactory cannot decode the stream.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap image = null;
        HttpURLConnection connection = null;
        try {
            URL imageUrl = new URL(url);
            connection = (HttpURLConnection) imageUrl
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            image = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
        } finally {
            // Disconnect runs in finally so the connection is released on both success and
            // failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return image;
    }

    public static boolean isLocationServiceOn(Context con) {
        LocationManager locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static int getWeatherBackgroundRes(String iconName) {
        int resId = R.drawable.nt_default;
        if (iconName != null) {
            // A name containing "nt_", or "night", selects the night set; any other name selects
            // the day set. Unknown names keep nt_default, and a null name returns nt_default.
            if (iconName.contains("nt_") || iconName.equals("night")) {
                if (iconName.equals("nt_partlycloudy") ||
                        iconName.equals("nt_cloudy") ||
                        iconName.equals("nt_mostlycloudy") ||
                        iconName.equals("nt_partlycloudy")) {
                    resId = R.drawable.nt_partly_cloudy_night_bg;
                } else if (iconName.equals("nt_chancerain") ||
                        iconName.equals("nt_rain")) {
                    // Picks one of two rain backgrounds by the parity of the current millisecond,
                    // so repeated calls can alternate between images.
                    resId = (System.currentTimeMillis() % 2 == 0) ? R.drawable.nt_rain_bg : R.drawable.nt_rainy_night_bg;
                } else if (iconName.equals("nt_chancetstorms") ||
                        iconName.equals("nt_tstorms")) {
                    resId = R.drawable.nt_thunderstrom_night_bg;
                } else if (iconName.equals("nt_hazy")) {
                    resId = R.drawable.nt_fog_bg;
                } else if (iconName.equals("nt_fog")) {
                    resId = R.drawable.nt_foggy_night_bg;
                } else if (iconName.equals("nt_chancesnow")) {
                    resId = R.drawable.nt_snow_bg;
                } else if (iconName.equals("nt_snow")) {
                    resId = R.drawable.nt_snowy_night_bg;
                } else if (iconName.equals("nt_chancesleet") ||
                        iconName.equals("nt_sleet")) {
                    resId = R.drawable.nt_sleet_bg;
                } else if (iconName.equals("nt_clear") ||
                        iconName.equals("nt_mostlysunny") ||
                        iconName.equals("nt_partlysunny") ||
                        iconName.equals("nt_sunny")) {
                    resId = R.drawable.nt_clear_night_bg;
                } else if (iconName.equals("night")) {
                    resId = R.drawable.nt_night_bg;
                }

            } else {
                if (iconName.equals("partlycloudy") ||
                        iconName.equals("cloudy") ||
                        iconName.equals("mostlycloudy") ||
                        iconName.equals("partlycloudy")) {
                    resId = R.drawable.dt_partly_cloudy_day_bg;
                } else if (iconName.equals("rain")) {
                    resId = R.drawable.dt_rainy_day_bg;
                } else if (iconName.equals("chancerain")) {
                    resId = R.drawable.dt_cloudy_bg;
                } else if (iconName.equals("chancetstorms") ||
                        iconName.equals("tstorms")) {
                    resId = R.drawable.dt_thunderstrom_day_bg;
                } else if (iconName.equals("hazy") ||
                        iconName.equals("fog")) {
                    resId = R.drawable.dt_foggy_day_bg;
                } else if (iconName.equals("chancesnow") ||
                        iconName.equals("snow") ||
                        iconName.equals("chancesleet") ||
                        iconName.equals("sleet")) {
                    resId = R.drawable.dt_snowy_day_bg;
                } else if (iconName.equals("clear")) {
                    resId = R.drawable.dt_clear_day_bg;
                } else if (iconName.equals("mostlysunny") ||
                        iconName.equals("partlysunny") ||
                        iconName.equals("sunny")) {
                    resId = R.drawable.dt_sunnyy_day_bg;
                }
            }

            // Checked after both branches: "wind" has no "nt_" prefix, matches nothing in the day
            // set, and is assigned its own background here.
            if (iconName.equals("wind")) {
                resId = R.drawable.dt_wind_bg;
            }
        }
        return resId;
    }

    public static int getIconResId(Context con, String url) {
        int resId = -1;
        try {
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
            resId = con.getResources().getIdentifier("ic_" + fileName, "drawable", con.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Uses the same name rule as getIconResId. Glide loads the remote URL only when extracting the
     * name throws; a missing drawable makes getIdentifier return 0 without an exception, so Glide
     * is not used in that case.
     */
    public static void loadIcon(Context con, ImageView iv, String url) {
        try {
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
            int resId = con.getResources().getIdentifier("ic_" + fileName, "drawable", con.getPackageName());
            iv.setImageResource(resId);

        } catch (Exception e) {
            Glide.with(con).load(url).into(iv);
            e.printStackTrace();
        }
    }

    /**
     * Same extraction as getIconResId without the "ic_" prefix; returns null when the URL is null
     * or the substring bounds are invalid.
     */
    public static String getFileName(String url) {
        String fileName = null;
        try {
            fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Writes the whole list as one JSON array under "EXTRA_LIST_LOC", replacing whatever was
     * stored; an empty list stores "[]". loadLocations reads the same field names.
     */
    public static void saveLocations(List<ItemWeatherLocation> listLocation) {
        StringBuilder sbJson = new StringBuilder();
        sbJson.append("[");
        // The name is quoted and escaped as JSON; the other values are written without escaping.
        // Coordinates are stored as strings and read back with Double.parseDouble.
        for (int i = 0; i < listLocation.size(); i++) {
            ItemWeatherLocation item = listLocation.get(i);
            sbJson.append("{");
            sbJson.append("\"name\":" + JSONObject.quote(item.getName()));
            sbJson.append(",");
            sbJson.append("\"lat\":\"" + item.getLatitude() + "\"");
            sbJson.append(",");
            sbJson.append("\"long\":\"" + item.getLongitude() + "\"");
            sbJson.append(",");
            sbJson.append("\"curtime\":\"" + item.getCurTime() + "\"");
            sbJson.append(",");
            sbJson.append("\"curtemp\":\"" + item.getCurTemp() + "\"");
            sbJson.append(",");
            sbJson.append("\"urlicon\":\"" + item.getUrlIcon() + "\"");
            sbJson.append("}");
            // A comma is added only between objects, never after the last one, so the array stays
            // valid JSON.
            if (i < listLocation.size() - 1) {
                sbJson.append(",");
            }
        }
        sbJson.append("]");
        PrefsManager.getInstance().putString("EXTRA_LIST_LOC", sbJson.toString());
    }

    /**
     * Stores a single-object JSON array under "EXTRA_WIDGET", overwriting any previous snapshot.
     * Only the name is escaped through JSONObject.quote; the other fields are wrapped in quotes as
     * they are.
     */
    public static void saveWidget(final ItemWeatherWidget item) {
        String name = "\"name\":" + JSONObject.quote(item.getName());
        String lat = "\"lat\":\"" + item.getLatitude() + "\"";
        String lon = "\"long\":\"" + item.getLongitude() + "\"";
        String curTime = "\"time\":\"" + item.getTime() + "\"";
        String date = "\"date\":\"" + item.getDate() + "\"";
        String maxTemp = "\"max_temp\":\"" + item.getHighTemp() + "\"";
        String minTemp = "\"min_temp\":\"" + item.getLowTemp() + "\"";
        String temp = "\"temp\":\"" + item.getTemperature() + "\"";
        String url = "\"icon_url\":\"" + item.getIconUrl() + "\"";
        String weather = "\"weather\":\"" + item.getCondition() + "\"";
        String wind = "\"wind\":\"" + item.getWind() + "\"";

        StringBuilder sbJson = new StringBuilder();
        sbJson.append("[{");
        sbJson.append(name);
        sbJson.append(",");
        sbJson.append(lat);
        sbJson.append(",");
        sbJson.append(lon);
        sbJson.append(",");
        sbJson.append(curTime);
        sbJson.append(",");
        sbJson.append(date);
        sbJson.append(",");
        sbJson.append(maxTemp);
        sbJson.append(",");
        sbJson.append(minTemp);
        sbJson.append(",");
        sbJson.append(temp);
        sbJson.append(",");
        sbJson.append(url);
        sbJson.append(",");
        sbJson.append(weather);
        sbJson.append(",");
        sbJson.append(wind);

        sbJson.append("}");
        sbJson.append("]");


        PrefsManager.getInstance().putString("EXTRA_WIDGET", sbJson.toString());
    }

    /**
     * Returns a default-constructed item when nothing is stored or a JSONException occurs. If the
     * array holds several objects, the last one wins. A "lat" or "long" value that is not a number
     * throws NumberFormatException, which is not caught here.
     */
    public static ItemWeatherWidget loadWidget() {
        ItemWeatherWidget item = new ItemWeatherWidget();

        String jsonArray = PrefsManager.getInstance().getString("EXTRA_WIDGET", null);
        if (jsonArray != null) {
            try {
                JSONArray arr = new JSONArray(jsonArray);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String name = obj.getString("name");
                    double lat = Double.parseDouble(obj.getString("lat"));
                    double longitude = Double.parseDouble(obj.getString("long"));
                    String time = obj.getString("time");
                    String date = obj.getString("date");
                    String maxTemp = obj.getString("max_temp");
                    String minTemp = obj.getString("min_temp");
                    String temp = obj.getString("temp");
                    String url = obj.getString("icon_url");
                    String weather = obj.getString("weather");
                    String wind = obj.getString("wind");
                    item = new ItemWeatherWidget(name, date, lat, longitude, maxTemp, minTemp, temp, time, url, weather, wind);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    /**
     * Treats the first saved entry as the current location. Its name, coordinates, temperature and
     * time are overwritten in place, while its icon URL and every other entry stay as they were.
     * An empty list gets the item added instead. The whole list is then saved again.
     */
    public static void saveLocation(ItemWeatherLocation item) {
        List<ItemWeatherLocation> listLocations = loadLocations();
        if (listLocations.size() > 0) {
            ItemWeatherLocation oldItem = listLocations.get(0);
            oldItem.setName(item.getName());
            oldItem.setLatitude(item.getLatitude());
            oldItem.setLongitude(item.getLongitude());
            oldItem.setCurTemp(item.getCurTemp());
            oldItem.setCurTime(item.getCurTime());

        } else {
            listLocations.add(item);
        }
        saveLocations(listLocations);
    }

    /**
     * Returns an empty list when nothing is stored. On a JSONException, entries parsed before the
     * bad one are kept and the rest are dropped. A coordinate that is not a number throws
     * NumberFormatException to the caller.
     */
    public static List<ItemWeatherLocation> loadLocations() {
        List<ItemWeatherLocation> listLocations = new ArrayList<>();
        String jsonArray = PrefsManager.getInstance().getString("EXTRA_LIST_LOC", null);
        if (jsonArray != null) {
            try {
                JSONArray arr = new JSONArray(jsonArray);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String name = obj.getString("name");
                    double lat = Double.parseDouble(obj.getString("lat"));
                    double longitude = Double.parseDouble(obj.getString("long"));
                    String curTemp = obj.getString("curtemp");
                    String curTime = obj.getString("curtime");
                    String uri = obj.getString("urlicon");
                    listLocations.add(new ItemWeatherLocation(name, lat, longitude, curTemp, curTime, uri));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listLocations;
    }

    /**
     * Linear scan that stops at the first match; an empty array returns false.
     */
    public static boolean containsValue(int[] arr, int item) {
        boolean contains = false;
        for (int i = 0; i < arr.length; i++) {
            if (item == arr[i]) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Only SUCCESS counts. Results such as "update required" or "disabled" also return false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /*
    ################ View related functions#################
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment, String tag) {
        // Adds the fragment on top of main_container and records the transaction on the back stack
        // under tag, so back undoes it. The tag names the back-stack entry; the fragment itself is
        // added without a tag. The four animations are enter, exit, pop-enter and pop-exit.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.main_container, fragment)
                .addToBackStack(tag)
                .commit();

    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
        // Replaces the container's contents without adding to the back stack, so back does not
        // return to the previous fragment. The enter animation slides from the left, opposite to
        // addFragment.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.main_container, fragment)
                .commit();

    }

    public static void setTemperatureUnitLabel(TextView tv) {
        // Reads the process-wide Settings flag, so the label only reflects setOption calls made
        // earlier in this process.
        tv.setText(Settings.useCelsius ? "°C" : "°F");
    }

    /**
     * Scales by densityDpi relative to the 160-dpi baseline, e.g. at 480 dpi, 10 dp gives 30 px.
     * The result is not rounded; see the int overload below.
     */
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Inverse of dpToPx: at 480 dpi, 30 px gives 10 dp.
     */
    public static float pxToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public static void stopRefreshing(SwipeRefreshLayout swLayout) {
        // A null layout is ignored, and setRefreshing(false) is only called while a refresh is
        // showing.
        if (swLayout != null) {
            if (swLayout.isRefreshing()) {
                swLayout.setRefreshing(false);
            }
        }
    }

    public static void showKeyboard(Context con, View editTextView) {
        // A null view is ignored. SHOW_IMPLICIT is a soft request that the input method may
        // ignore.
        if (editTextView != null) {
            InputMethodManager inputManager = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(final Context con, final View editTextView) {
        if (editTextView != null) {
            InputMethodManager inputManager = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The view's window token decides which window's keyboard is hidden; flag 0 means no
            // extra hide conditions.
            inputManager.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
        }
    }

    public static void showSnackbar(CoordinatorLayout coordinatorLayout, String msg) {
        //Show short message in a light font
        Snackbar snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT);
        // Looks up the Snackbar's own message TextView by the design library's snackbar_text id so
        // its font can be changed before showing.
        TextView tvSnackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        Typeface face = Typeface.create("sans-serif-light", Typeface.NORMAL);
        tvSnackbarText.setTypeface(face);
        snackbar.show();
    }

    /**
     * Changes only the in-memory Settings flags; nothing is saved here. Unknown keys fall to
     * default and are ignored.
     */
    public static void setOption(String key, boolean value) {
        switch (key) {
            case "EXTRA_OPTION_TEMPERATURE":
                Settings.useCelsius = value;
                break;
            case "EXTRA_OPTION_DISTANCE":
                Settings.useKilometers = value;
                break;
            case "EXTRA_OPTION_TIME_FORMAT":
                Settings.use24HourFormat = value;
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    public static String getIpAddress(Context con) {
        // Formatter.formatIpAddress turns the IPv4 int from the current Wi-Fi connection into
        // dotted form; mobile-data addresses are not covered.
        WifiManager wm = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    /**
     * Hooks for showConfirmDialog: onPositive runs before dismiss, and onNegative runs before
     * cancel.
     */
    public interface DialogCallback {
        void onPositive(DialogInterface dialog);

        void onNegative(DialogInterface dialog);
    }

    /**
     * Mutable static flags shared by the whole process. They start as Celsius, kilometres and
     * 24-hour time, and return to these defaults whenever the process restarts.
     */
    public static class Settings {
        public static boolean useCelsius = true;
        public static boolean useKilometers = true;
        public static boolean use24HourFormat = true;
    }

    /**
     * Uses the density scale factor and rounds by adding 0.5 before truncating, e.g. density 2.625
     * and 24 dp gives 63.0 + 0.5, so 63.
     */
    public static int dpToPx(Context context, int dp) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        return (int) (px + 0.5f);
    }

    /**
     * Draws the drawable into a new ARGB_8888 bitmap at its intrinsic size, which also works for
     * vector drawables. A drawable without an intrinsic size reports -1, and createBitmap then
     * throws IllegalArgumentException.
     */
    public static Bitmap getBitmapFromDrawable(Context con, int resource) {
        Drawable drawable = ContextCompat.getDrawable(con, resource);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the drawable is wrapped by DrawableCompat and mutated, so changes to
            // this copy do not affect other users of the same resource.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void startSpinning(View rotatingView) {
        // One full turn about the view's centre every 800 ms, repeated until stopSpinning clears
        // the animation.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        rotatingView.startAnimation(rotate);
    }

    public static void stopSpinning(View rotatingView) {
        rotatingView.clearAnimation();
    }

    /**
     * Returns INVALID_INT for null or non-integer input instead of throwing, e.g. "12" gives 12
     * and "ab" gives -999.
     */
    public static int parseIntOrDefault(String str) {
        int result = INVALID_INT;
        try {
            result = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contract as parseIntOrDefault, with -999f as the failure value.
     */
    public static float parseFloatOrDefault(String str) {
        float result = INVALID_INT;
        try {
            result = Float.parseFloat(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Cancels the previous alarm first, then registers a daily RTC_WAKEUP broadcast to
     * PredictReceiver at 07:00 local time. At 09:30 the first alarm is tomorrow at 07:00; at 06:00
     * it is today at 07:00. From Android 4.4, setRepeating alarms are inexact, so delivery time
     * may drift.
     */
    public static void scheduleDailyAlarm(Context con) {
        cancelAlarm(con);

        AlarmManager alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(con, PredictReceiver.class);

        // Each scheduling uses a new request code and stores the next one. Starting from nothing,
        // this uses 1 and stores 2; cancelAlarm then reads 2 and cancels code 1.
        int requestCode = PrefsManager.getInstance().getInt("REQUEST_CODE_NOTIFIER", 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(con, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PrefsManager.getInstance().putInt("REQUEST_CODE_NOTIFIER", requestCode + 1);

        Date date = new Date();
        Calendar alarm = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        alarm.setTime(date);
        alarm.set(Calendar.HOUR_OF_DAY, 7);
        alarm.set(Calendar.MINUTE, 0);
        alarm.set(Calendar.SECOND, 0);
        // If 07:00 today has already passed, the first trigger moves to tomorrow so the alarm does
        // not fire immediately.
        if (alarm.before(cal)) {
            alarm.add(Calendar.DAY_OF_MONTH, 1);
        }
        Logger.debug("alarm3=" + WeatherUtils2.formatTimestamp(alarm.getTimeInMillis()));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Accepts exactly two ':'-separated integer parts and returns {hours, minutes}, e.g. "7:05"
     * gives {7, 5}. Ranges are not checked, so "25:99" gives {25, 99}. Any other shape, or a
     * non-integer part, returns null.
     */
    public static int[] parseTime(String strTime) {
        int result[] = null;
        String time[] = strTime.split(":");
        if (time.length == 2) {
            int hours = parseIntOrDefault(time[0]);
            int minutes = parseIntOrDefault(time[1]);
            if (hours != WeatherUtils.INVALID_INT && minutes != WeatherUtils.INVALID_INT) {
                Logger.debug("parseTimeFromStr " + strTime + " is= " + hours + ":" + minutes);
                result = new int[2];
                result[0] = hours;
                result[1] = minutes;
            }
        }
        return result;
    }

    /**
     * Rebuilds the PendingIntent with the same receiver and request code that scheduleDailyAlarm
     * last used, which is the stored counter minus one. A matching intent is needed for
     * AlarmManager.cancel to remove the alarm.
     */
    public static void cancelAlarm(Context con) {
        Intent intent = new Intent(con, PredictReceiver.class);

        int requestCode = PrefsManager.getInstance().getInt("REQUEST_CODE_NOTIFIER", -1);
        requestCode--;
        if (requestCode != -1) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(con, requestCode, intent, 0);
            AlarmManager alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Shifts the parsed time back one hour, wrapping midnight to 23: "10:05" gives "09:05" and
     * "0:30" gives "23:30". Returns null when parseTime rejects the input.
     */
    public static String formatTime(String strTime) {
        String result = null;

        int time[] = WeatherUtils.parseTime(strTime);
        if (time == null) {
        } else {
            int hours = time[0];
            int minutes = time[1];
            if (hours == 0) {
                hours = 24;
            }
            hours--;
            // Hours and minutes below 10 are padded with a leading zero, so the result is always
            // at least two digits on each side.
            result = ((hours < 10 ? "0" + hours : hours)) + ":" + ((minutes < 10 ? "0" + minutes : minutes));
        }
        return result;
    }

    /**
     * From KitKat on, lets the window draw behind the system bars. It then pads the view with a
     * fixed 24 dp at the top and the measured navigation bar height at the bottom so content is
     * not hidden. On older versions the view is left unchanged.
     */
    public static void applyBottomPadding(Activity activity, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int toolBarHeight = dpToPx(activity, 24);
            int navigationBarHeight = getNavigationBarHeight(activity);
            Logger.debugValues("soft button height", navigationBarHeight);
            view.setPadding(0, toolBarHeight, 0, navigationBarHeight);
        }


    }

    /**
     * Subtracts the usable display height from the real full-screen height, e.g. 1920 real and
     * 1794 usable gives 126 px. Returns 0 below API 17, where getRealMetrics is unavailable, and
     * whenever the bars take no vertical space.
     */
    @SuppressLint("NewApi")
    public static int getNavigationBarHeight(Activity activity) {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int usableHeight = metrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                result = realHeight - usableHeight;
        }
        return result;
    }

    /**
     * A null view is ignored, and resId -1 just clears the image. Otherwise the old drawable is
     * cleared before decoding so it is not held during the decode. Any error during decoding
     * leaves a blue background.
     */
    public static void setImageSafely(ImageView imageView, int resId) {
        if (imageView != null) {
            if (resId == -1) {
                imageView.setImageDrawable(null);
            } else {
                try {
                    imageView.setImageDrawable(null);
                    Bitmap bm = decodeScaledBitmap(imageView.getResources(), resId);
                    imageView.setImageBitmap(bm);

                } catch (java.lang.OutOfMemoryError oome) {
                    oome.printStackTrace();
                    imageView.setBackgroundColor(Color.BLUE);
                } catch (Exception e) {
                    e.printStackTrace();
                    imageView.setBackgroundColor(Color.BLUE);
                }
            }
        }
    }

    /**
     * Tries sample sizes 1, 2, 4, 8, 16 and 32, each halving the width and height, and returns the
     * first decode that does not run out of memory. Returns null when all six fail, or when the
     * resource cannot be decoded at all.
     */
    private static Bitmap decodeScaledBitmap(Resources res, int resId) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap bm = null;
        for (int i = 0; i <= 5; i++) {
            o.inSampleSize = (int) Math.pow(2, i);
            try {
                bm = BitmapFactory.decodeResource(res, resId, o);
                Logger.debug("Decoded successfully for sampleSize " + o.inSampleSize);
                break;
            } catch (java.lang.OutOfMemoryError oome) {
                Logger.error("outOfMemoryError while reading file for sampleSize " + o.inSampleSize + " retrying with higher value");
            }
        }
        return bm;
    }

    /**
     * Always decodes at sample size 2, giving half the width and height and a quarter of the
     * pixels; returns null on OutOfMemoryError.
     */
    public static Bitmap decodeBitmap(Resources res, int resId) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 2;
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeResource(res, resId, o);
            Logger.debug("2Decoded successfully for sampleSize " + o.inSampleSize);

        } catch (java.lang.OutOfMemoryError oome) {
            oome.printStackTrace();
        }
        return bm;
    }

    /**
     * Builds a notification with only the launcher icon, then sets remoteViews as its content view
     * after build. Posting again with the same id replaces the earlier notification.
     */
    public static void showNotification(int id, Context con, RemoteViews remoteViews) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(con);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        Notification notification = mBuilder.build();
        notification.contentView = remoteViews;
        NotificationManager notifManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

        notifManager.notify(id, notification);
    }

    /**
     * Returns {width, height} of the default display's usable area, so system decor may be
     * excluded, unlike getRealMetrics in getNavigationBarHeight. The values follow the current
     * orientation.
     */
    public static int[] getScreenSize(Context con) {
        WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        return new int[]{width, height};
    }

    /**
     * Resolves the theme's actionBarSize and converts it to pixels; returns 0 when the theme does
     * not define it.
     */
    public static int getActionBarHeight(Context con) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();

        if (con.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, con.getResources().getDisplayMetrics());
        return actionBarHeight;
    }

    public static View findChildView(View parentView, View childView, int resId) {
        // Java passes references by value, so reassigning childView here does not change the
        // caller's variable; only the returned view carries the result.
        childView = parentView.findViewById(resId);
        return childView;
    }

    /**
     * The listener fires on every layout pass until the caller removes it from the
     * ViewTreeObserver.
     */
    public static void addLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public static void animateView(View view, float toAlpha, float toScale, float duration, long delay) {
    }

    public static boolean isTablet(Context context) {
        // The result comes from the boolean resource isTablet, so it depends on which resource
        // configuration supplies that value.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Uses setBackgroundDrawable before API 16 and setBackground from API 16, applying the same
     * drawable either way.
     */
    public static final void setBackgroundCompat(Context context, int drawable, View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(context.getResources().getDrawable(drawable));
        } else {
            view.setBackground(context.getResources().getDrawable(drawable));
        }
    }
}
