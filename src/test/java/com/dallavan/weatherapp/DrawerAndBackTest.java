/*
 * Each test gets a fresh AppHost in setUp and launches MainActivity, most of them through
 * launchAndLoad, which waits until page 0 shows its header time and its more links have click
 * listeners. Clicks go to the activity's own views and are followed by settle or idleFor, so the
 * handlers and anything they post to the main looper run before the checks. The tests cover the
 * unit toggles and switches with the preference keys in OPTIONS, the notification switch under
 * blocked notifications, the drawer items, back handling with the drawer, rate and exit dialogs,
 * and the hourly and daily details screens, compared row by row with the cached forecast. The
 * helpers below the separator hold the shared waiting, clicking and row-reading steps.
 */
package com.dallavan.weatherapp;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.crs.dialog.CrsDialogFragment;
import com.dallavan.weatherapp.core.AdsUtils;
import com.dallavan.weatherapp.core.FileSaver;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.fragments.WeatherDetailsFragment;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's settings and items, back navigation and the hourly/daily details lists, driven
 * through MainActivity's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndBackTest {
    /**
     * Waits for background tasks to finish and hands their results to the looper, so a download
     * from one test does not end inside the next.
     */
    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    /**
     * Keys in the order the tests index them: 0 temperature, 1 distance and 2 time format, which
     * are the ones the first loop checks; lock screen and notification follow.
     */
    private static final String[] OPTIONS = {"EXTRA_OPTION_TEMPERATURE", "EXTRA_OPTION_DISTANCE",
            "EXTRA_OPTION_TIME_FORMAT", "EXTRA_OPTION_LOCK_SCREEN", "EXTRA_OPTION_NOTIFICATION"};

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() {
        // Each test gets a new host, which resets the singletons and preferences; main is set by
        // each test's own launch.
        host = new AppHost();
    }

    @Test
    public void unitTogglesStoreInvertedOptionsAndPagesShowTheNewUnits() throws Exception {
        launchAndLoad();
        // Each click settles the looper, so the stored options and the Settings flags are updated
        // before the checks.
        click(R.id.toggle_temperature);
        click(R.id.toggle_distance);
        click(R.id.toggle_time);

        // A checked toggle stores and applies "off": Fahrenheit, miles, 12-hour time.
        for (int i = 0; i < 3; i++) {
            // The default true means a missing key fails the check, so each option must really be
            // stored as false.
            assertFalse(OPTIONS[i], PrefsManager.getInstance().getBoolean(OPTIONS[i], true));
        }
        assertFalse(WeatherUtils.Settings.useCelsius || WeatherUtils.Settings.useKilometers
                || WeatherUtils.Settings.use24HourFormat);
        // The page changes units only after a reload, so the test waits on the unit label before
        // reading the header.
        host.runUntil("page 0 in the new units", () -> "°F".equals(pageText(R.id.tv_header_unittemp)));
        host.settle();
        JSONObject now = host.pageZeroForecast().getJSONObject("current_observation");
        // The same truncation as for Celsius applies: a temp_f of "54.9" gives "54".
        assertEquals(String.valueOf((int) Double.parseDouble(now.getString("temp_f"))), pageText(R.id.tv_header_temp));
        assertTrue(pageText(R.id.tv_wind).endsWith(now.getString("wind_mph") + " mph"));
        // In the 12-hour format the header time ends with a space and AM or PM.
        assertTrue(pageText(R.id.tv_header_time).matches(".* [AP]M"));

        // The next launch reads the stored options back inverted onto the toggles and Settings.
        WeatherUtils.Settings.useCelsius = true;
        // Settings was set back to Celsius by hand just before, so a false after this launch shows
        // the launch read the stored option rather than keeping the static value.
        main = host.launchMain();
        assertTrue(((CompoundButton) main.findViewById(R.id.toggle_temperature)).isChecked());
        assertFalse(WeatherUtils.Settings.useCelsius);

        click(R.id.toggle_temperature);
        // Unchecking stores true; the default false makes a missing key fail.
        assertTrue(PrefsManager.getInstance().getBoolean(OPTIONS[0], false));
        assertTrue(WeatherUtils.Settings.useCelsius);
    }

    @Test
    public void lockScreenAndNotificationSwitchesStoreTheirOptionAndDriveTheNotification() {
        launchAndLoad();
        // Each click flips the stored option, and the opposite defaults in the two checks make
        // sure a value was really written each time.
        click(R.id.switch_lockscreen);
        assertFalse(PrefsManager.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", true));
        click(R.id.switch_lockscreen);
        assertTrue(PrefsManager.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false));

        // Each change reloads page 0 quietly, and that reload hides or shows the notification.
        host.runUntil("notification from the launch", () -> shadowOf(host.service()).getLastForegroundNotification() != null);
        // The launch's own reload has put the service in the foreground; switching off must take
        // it out again.
        click(R.id.switch_notification);
        assertFalse(PrefsManager.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", true));
        // The quiet reload runs in the background, so the test waits until the service has stopped
        // being in the foreground.
        host.runUntil("notification hidden", () -> shadowOf(host.service()).isForegroundStopped());
        click(R.id.switch_notification);
        assertTrue(PrefsManager.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", false));
        // Switching on again must bring the service back into the foreground with a notification.
        host.runUntil("notification shown", () -> !shadowOf(host.service()).isForegroundStopped());
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
    }

    @Test
    public void notificationSwitchGoesBackOffWhenTheSystemBlocksNotifications() {
        // Sets the post-notification app op to ignored for this app's uid and package, which is
        // how the system marks its notifications as blocked.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_POST_NOTIFICATION, host.app.getApplicationInfo().uid,
                host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Stored off before the launch, so the switch starts unchecked and the click tries to turn
        // it on.
        PrefsManager.getInstance().putBoolean("EXTRA_OPTION_NOTIFICATION", false);
        main = host.launchMain();

        click(R.id.switch_notification);
        // The attempt is undone: the switch is unchecked again, the option stays false and a toast
        // asks the user to enable notifications.
        assertFalse(((CompoundButton) main.findViewById(R.id.switch_notification)).isChecked());
        assertFalse(PrefsManager.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", true));
        assertEquals(main.getString(R.string.require_enable_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeRateMoreAppsAndShareItems() {
        // Two saved locations before the launch give the pager two pages, so home has a page to
        // return from.
        List<ItemWeatherLocation> two = new ArrayList<>();
        two.add(location("Paris, France", 48.8566, 2.3522));
        two.add(location("Tokyo, Japan", 35.6762, 139.6503));
        WeatherUtils.saveLocations(two);
        launchAndLoad();
        ViewPager pager = main.findViewById(R.id.view_pager);
        host.runUntil("two pages", () -> pager.getAdapter().getCount() == 2);
        // Moving to page 1 gives the first home click a page to go back from.
        pager.setCurrentItem(1);
        host.settle();

        clickNav(R.id.nav_home);
        assertEquals(0, pager.getCurrentItem());
        // A second home click, already on page 0, shows the already-first snackbar instead of
        // moving.
        clickNav(R.id.nav_home);
        TextView snackbar = main.findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.alert_already_first_position), snackbar.getText().toString());

        clickNav(R.id.nav_rate);
        // Rate starts a VIEW intent with a market URI holding the app's package.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());

        clickNav(R.id.nav_more_apps);
        // More apps shows its dialog fragment under the tag "CrsDialogFragment", the same tag the
        // exit dialog is found by later.
        Fragment moreApps = main.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment");
        assertTrue(moreApps instanceof CrsDialogFragment && ((CrsDialogFragment) moreApps).getDialog().isShowing());

        clickNav(R.id.nav_share);
        // Share wraps a SEND intent in a chooser; its text ends with the app's store link.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + main.getPackageName()));
    }

    @Test
    public void backClosesTheDrawerThenShowsTheRateDialogOrElseTheExitDialog() throws Exception {
        main = host.launchMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // The nav icon opens the drawer; idleFor runs the work it posts and frames lets the drawer
        // slide fully open.
        main.findViewById(R.id.iv_nav).performClick();
        idleFor(1);
        frames();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The dialog remembered here must still be the latest after the first back, showing that
        // this back only closed the drawer.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        frames();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertSame(before, ShadowDialog.getLatestDialog());

        // First the rate dialog; any of its buttons closes the app (after a while on screen,
        // when the collector has run: android-rate holds the listener weakly).
        System.gc();
        // With the drawer closed, back shows the rate dialog, recognised by its title.
        main.onBackPressed();
        android.app.AlertDialog rate = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());
        // Declining to rate finishes the activity once the looper has run.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(main.isFinishing());

        // Once the user declined to rate, back shows the exit dialog, whose exit finishes.
        main = host.launchMain();
        // After the decline, back on a new launch shows the exit dialog instead, which is not
        // cancelable, so only its buttons close it.
        main.onBackPressed();
        host.settle();
        CrsDialogFragment exit = (CrsDialogFragment) main.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment");
        assertFalse(exit.isCancelable());
        ((android.support.v7.app.AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void moreLinksOpenHourlyAndDailyDetailsAndBackReturns() throws Exception {
        launchAndLoad();
        // All expected rows are built from the forecast page 0 read, so they follow whatever the
        // server answered.
        JSONObject weather = host.pageZeroForecast();
        // Each detail line in a row is its label followed by two spaces and then the value.
        String humidity = main.getString(R.string.humidity) + "  ";
        String dewpoint = main.getString(R.string.dewpoint) + "  ";
        String precipitation = main.getString(R.string.precipitation) + "  ";
        String cloud = main.getString(R.string.cloud_cover) + "  ";
        String windchill = main.getString(R.string.windchill) + "  ";
        String pressure = main.getString(R.string.pressure) + "  ";
        String windSpeed = main.getString(R.string.windspeed) + "  ";
        String windDirection = main.getString(R.string.winddirect) + "  ";

        View details = openDetails(R.id.tv_more_hourly, R.string.hourly_weather);
        JSONArray hours = weather.getJSONArray("hourly_forecast");
        List<String> rows = rows(details);
        assertEquals(hours.length(), rows.size());
        for (int i = 0; i < hours.length(); i++) {
            JSONObject h = hours.getJSONObject(i);
            JSONObject t = h.getJSONObject("FCTTIME");
            // Hourly row: time, metric temperature, humidity, dew point, hidden precipitation,
            // cloud cover, wind chill, pressure, hidden wind speed and wind direction, where "||"
            // marks a hidden field; hour "9", min "00", mday "14" and mon "3" give "9:00 (14/3)".
            assertEquals(t.getString("hour") + ":" + t.getString("min") + " (" + t.getString("mday") + "/" + t.getString("mon") + ")|"
                    + h.getJSONObject("temp").getString("metric") + "°|"
                    + humidity + h.getString("humidity") + "%|"
                    + dewpoint + h.getJSONObject("dewpoint").getString("metric") + "°||"
                    + cloud + h.getString("sky") + "%|"
                    + windchill + h.getJSONObject("windchill").getString("metric") + "|"
                    + pressure + h.getJSONObject("mslp").getString("metric") + " mbar||"
                    + windDirection + h.getJSONObject("wdir").getString("dir"), rows.get(i));
        }
        Dialog before = ShadowDialog.getLatestDialog();
        // The details bar's back button; idleFor(1) runs the fragment change and anything posted
        // up to a second ahead.
        details.findViewById(R.id.btn_back).performClick();
        idleFor(1);
        assertReturnedToPages(before);

        details = openDetails(R.id.tv_more_daily, R.string.daily_weather);
        JSONArray days = weather.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
        rows = rows(details);
        assertEquals(days.length(), rows.size());
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            JSONObject date = d.getJSONObject("date");
            JSONObject wind = d.getJSONObject("avewind");
            // Daily row: month/day-weekday, low ~ high in Celsius, humidity, hidden dew point,
            // precipitation in mm, hidden cloud cover, wind chill and pressure, then wind speed in
            // kph and direction.
            assertEquals(date.getString("month") + "/" + date.getString("day") + "-" + date.getString("weekday_short") + "|"
                    + d.getJSONObject("low").getString("celsius") + " ~ " + d.getJSONObject("high").getString("celsius") + "°|"
                    + humidity + d.getString("avehumidity") + "%||"
                    + precipitation + d.getJSONObject("qpf_allday").getString("mm") + " mm||||"
                    + windSpeed + wind.getString("kph") + " kph|"
                    + windDirection + wind.getString("dir"), rows.get(i));
        }
        before = ShadowDialog.getLatestDialog();
        // The daily screen is closed with the activity's back instead of its button, so both ways
        // of leaving are covered.
        main.onBackPressed();
        host.settle();
        assertReturnedToPages(before);
    }

    @Test
    public void detailsOfAForecastWithoutHoursStillGoBack() throws Exception {
        launchAndLoad();
        JSONObject weather = host.pageZeroForecast();
        // Empties the hourly list in the cached forecast and writes it back; after refresh, the
        // wait below holds until page 0 shows zero hourly items.
        weather.put("hourly_forecast", new JSONArray());
        FileSaver.writeToFile(main, host.pageZeroForecastFile().getPath(), weather.toString());
        host.page(0).refresh();
        host.runUntil("the forecast without hours", () -> AppHost.count(host.page(0).getView(), R.id.rv_icon_hourly) == 0);
        host.settle();

        // The hourly details must still open and go back with an empty list.
        View details = openDetails(R.id.tv_more_hourly, R.string.hourly_weather);
        Dialog before = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.btn_back).performClick();
        idleFor(1);
        assertReturnedToPages(before);
    }

    @Test
    public void removeAdsOfferOpensTheStore() {
        main = host.launchMain();
        // Shows the offer directly; its positive button starts the store intent checked below.
        AdsUtils.showRemoveAdsPromo(main, main.getString(R.string.remove_ads));
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.remove_ads),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    // ----------------------------------------------------------------------------------------

    private void launchAndLoad() {
        main = host.launchMain();
        // Loaded means the header time has text and both more links have listeners, which the
        // details tests click next.
        host.runUntil("page 0 loaded", () -> host.page(0) != null && pageText(R.id.tv_header_time).length() > 0
                && host.page(0).getView().findViewById(R.id.tv_more_daily).hasOnClickListeners()
                && host.page(0).getView().findViewById(R.id.tv_more_hourly).hasOnClickListeners());
        host.settle();
    }

    private String pageText(int id) {
        return ((TextView) host.page(0).getView().findViewById(id)).getText().toString();
    }

    /**
     * A plain click only settles; settle runs the looper until it has been idle, with no new
     * service intents, for 300 ms.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Drawer items first get one second of looper time, so work they post up to a second ahead has
     * run before settle.
     */
    private void clickNav(int id) {
        main.findViewById(id).performClick();
        idleFor(1);
        host.settle();
    }

    /**
     * idleFor advances the main looper's clock by the duration and runs every task due by then,
     * without waiting in real time.
     */
    private static void idleFor(int seconds) {
        idleFor(Duration.ofSeconds(seconds));
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Draws frames for a second, as the screen would: the drawer slides only while it is drawn.
     */
    private void frames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // 50 frames of 20 ms each make one second of looper time, each drawn onto a 320x480
        // canvas.
        for (int i = 0; i < 50; i++) {
            idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    private static ItemWeatherLocation location(String name, double lat, double lon) {
        ItemWeatherLocation item = new ItemWeatherLocation();
        item.setName(name);
        item.setLatitude(lat);
        item.setLongitude(lon);
        return item;
    }

    /**
     * Checks the more link's label, clicks it, and returns the details view once the link has the
     * action color and the main container holds a details fragment with the expected title.
     */
    private View openDetails(int moreLink, int title) {
        TextView more = host.page(0).getView().findViewById(moreLink);
        assertEquals(main.getString(R.string.more) + " >>", more.getText().toString());
        more.performClick();
        idleFor(1);
        host.settle();
        assertEquals(ContextCompat.getColor(main, R.color.colorAction), more.getCurrentTextColor());
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(top instanceof WeatherDetailsFragment);
        assertEquals(main.getString(title), ((TextView) top.getView().findViewById(R.id.tv_title_bar)).getText().toString());
        return top.getView();
    }

    /**
     * Each row's time, temperature and detail lines, "|"-separated, hidden lines empty.
     */
    private List<String> rows(View details) {
        RecyclerView list = details.findViewById(R.id.rv_weatherly);
        RecyclerView.Adapter adapter = list.getAdapter();
        int[] ids = {R.id.tv_time_weatherly, R.id.tv_temp_weatherly, R.id.tv_humidity, R.id.tv_dewpoint,
                R.id.tv_precipitation, R.id.tv_cloud_cover, R.id.tv_wind_chill, R.id.tv_pressure,
                R.id.tv_wind_speed, R.id.tv_wind_direct};
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds each position into a new holder rather than reading on-screen children, so
            // rows the list has not laid out are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder row = new StringBuilder();
            for (int k = 0; k < ids.length; k++) {
                TextView view = holder.itemView.findViewById(ids[k]);
                // A hidden view adds an empty field, so every column stays at its index; a hidden
                // field between two shown ones gives "||".
                row.append(k > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Back from details shows the pages again; if the app also offered ad removal, it is that offer.
     */
    private void assertReturnedToPages(Dialog before) {
        // Back must leave the pager fragment in the main container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof WeatherPagerFragment);
        Dialog latest = ShadowDialog.getLatestDialog();
        // A new latest dialog after back must be the ad-removal offer; it is dismissed so the next
        // step does not start with it open.
        if (latest != before) {
            assertEquals(main.getString(R.string.remove_ads),
                    ((TextView) latest.findViewById(android.R.id.message)).getText().toString());
            latest.dismiss();
        }
    }
}
