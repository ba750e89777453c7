/*
 * Checks the foreground weather notification built from page 0, its reload and wand buttons, the
 * daily forecast alarm, and the temperature-to-icon mapping. launchAndLoad starts the main screen
 * and waits until the service's last foreground notification and page 0's forecast file both
 * exist. Expected texts come from the same forecast JSON the app read, and the shown times are
 * checked against the place's own time zone. The main looper's clock is advanced by phoneUpFor to
 * step past the 600 ms window in which a second tap is ignored. Download counts come from the host
 * server's request log.
 */
package com.dallavan.weatherapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.core.Constants;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherNotification;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.LocationInfo;
import com.dallavan.weatherapp.receivers.PredictReceiver;
import com.tplay.local.weatherpro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;

import static com.dallavan.weatherapp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherNotificationTest {

    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    private AppHost host;

    @Test
    public void pageZeroLoadShowsPlaceWeatherAndTimeInForeground_optionOffRemovesIt() throws Exception {
        MainActivity main = launchAndLoad();
        JSONObject now = host.pageZeroForecast().getJSONObject("current_observation");
        // Parsed as a float and cast to int, which truncates toward zero, e.g. "-3.8" gives -3.
        int temp = (int) Float.parseFloat(now.getString("temp_c"));
        String place = ((TextView) main.findViewById(R.id.title_location)).getText().toString();

        assertEquals(Constants.FOREGROUND_NOTIFICATION_ID, shadowOf(host.service()).getLastForegroundNotificationId());
        Notification notification = foreground();
        // The icon resource name is "f" plus the temperature, or "ft" plus its absolute value
        // below zero: 23 gives "f23" and -7 gives "ft7".
        assertEquals((temp < 0 ? "ft" : "f") + Math.abs(temp), host.app.getResources().getResourceEntryName(notification.icon));
        // Both RemoteViews are inflated into real views; row 0 of ids belongs to the normal layout
        // and row 1 to the expanded one, in the same field order.
        View[] layouts = {notification.contentView.apply(host.app, null), notification.bigContentView.apply(host.app, null)};
        int[][] ids = {
                {R.id.tv_name_location, R.id.tv_temperature, R.id.tv_weather_status, R.id.tv_time, R.id.iv_weather_icon},
                {R.id.tv_location_xnoti, R.id.tv_temp_xnoti, R.id.tv_status_xnoti, R.id.tv_time_xnoti, R.id.iv_icon_xnoti}};
        assertEquals("Paris, France", place);
        for (int i = 0; i < 2; i++) {
            assertEquals(place, text(layouts[i], ids[i][0]));
            assertEquals(temp + "\u00b0", text(layouts[i], ids[i][1]));
            assertEquals(now.getString("weather"), text(layouts[i], ids[i][2]));
            assertRecentLocalTime(now.getString("local_tz_long"), text(layouts[i], ids[i][3]));
            assertEquals(iconFor(now.getString("icon_url")), image(layouts[i], ids[i][4]));
        }

        // the drawer's notification switch turned off: the next page-0 load removes the notification
        main.findViewById(R.id.switch_notification).performClick();
        // Waits because the switch takes effect on the next page-0 load, not on the click itself.
        host.runUntil("foreground stopped", () -> shadowOf(host.service()).isForegroundStopped());
        assertNull(notifications().getNotification(Constants.FOREGROUND_NOTIFICATION_ID));
    }

    @Test
    public void reloadButtonReloadsLocationAndPageZero_secondTapWithin600msIgnored() throws Exception {
        launchAndLoad();
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        host.giveFix(AppHost.LATITUDE, AppHost.LONGITUDE); // the first fix ends the location updates
        host.settle();
        // No listener is left, so the check after the reload proves that the reload started
        // location updates again.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        View reload = foreground().contentView.apply(host.app, null).findViewById(R.id.iv_sync);
        // One second passes first so that the first tap is not treated as inside the 600 ms
        // window.
        phoneUpFor(Duration.ofSeconds(1));

        long downloads = downloads("/conditions/");
        markPageZeroStale();
        // Two taps in a row: only the first counts, so exactly one extra conditions download must
        // follow.
        reload.performClick();
        reload.performClick();
        host.runUntil("page 0 downloaded", () -> downloads("/conditions/") > downloads);
        host.settle();
        assertEquals(downloads + 1, downloads("/conditions/"));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        markPageZeroStale();
        // 601 ms is just past the window, so this single tap must download again.
        phoneUpFor(Duration.ofMillis(601));
        reload.performClick();
        host.runUntil("page 0 downloaded again", () -> downloads("/conditions/") > downloads + 1);
    }

    @Test
    public void wandButtonCyclesFiveBackgroundsAndPostsNotificationAgain() throws Exception {
        launchAndLoad();
        int[] cycle = {R.drawable.ic_bg2, R.drawable.nt_partly_cloudy_night_bg, R.drawable.dt_overcast_day_bg,
                R.drawable.dt_snowy_day_bg, R.drawable.nt_snowy_night_bg};
        // Finds where the current expanded background sits in the five-step cycle; the loop
        // assumes it is one of the five.
        int start = 0;
        while (cycle[start] != image(foreground().bigContentView.apply(host.app, null), R.id.iv_bg_xnoti)) {
            start++;
        }
        phoneUpFor(Duration.ofSeconds(1));
        for (int step = 1; step <= cycle.length; step++) {
            ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            View wand = foreground().bigContentView.apply(host.app, null).findViewById(R.id.iv_magic_xnoti);
            wand.performClick();
            wand.performClick(); // within 600 ms: ignored
            // Runs the work the tap queued on the main looper before reading the notification.
            shadowOf(Looper.getMainLooper()).idle();
            Notification posted = notifications().getNotification(Constants.FOREGROUND_NOTIFICATION_ID);
            assertNotNull(posted);
            // The step wraps around the cycle, e.g. start 4 and step 1 give index 0.
            int expected = cycle[(start + step) % cycle.length];
            assertEquals(expected, image(posted.contentView.apply(host.app, null), R.id.iv_bg_noti));
            assertEquals(expected, image(posted.bigContentView.apply(host.app, null), R.id.iv_bg_xnoti));
            phoneUpFor(Duration.ofMillis(601));
        }
    }

    @Test
    public void dailyAlarmAtSevenPostsFirstLocationForecastWhenOnline() throws Exception {
        // Taken before launch so it bounds the alarm's earliest allowed trigger time.
        long launched = System.currentTimeMillis();
        launchAndLoad();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Only hour, minute and second are compared, e.g. 7 h 0 min 0 s formats as "07:00:00".
        assertEquals("07:00:00", String.format("%02d:%02d:%02d", at.get(Calendar.HOUR_OF_DAY),
                at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
        // 07:00 today or tomorrow: the first 07:00 after the launch
        assertTrue(at.getTime().toString(), alarm.triggerAtTime > launched
                && alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(PredictReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        long downloads = downloads("/forecast10day/lang");
        // With no active network the alarm must neither post notification 414 nor download a
        // forecast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        alarms.fireAlarm(alarm);
        host.settle();
        assertNull(notifications().getNotification(414));
        assertEquals(downloads, downloads("/forecast10day/lang"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The repeating alarm was scheduled again after firing, so the next scheduled one is
        // fired.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // the repeating alarm, scheduled again
        host.runUntil("forecast notification", () -> notifications().getNotification(414) != null);
        // Reduce keeps the last matching entry, the request this alarm made.
        String request = AppHost.server().requestLog().stream().filter(uri -> uri.contains("/forecast10day/lang"))
                .reduce((first, last) -> last).get();
        ItemWeatherLocation first = WeatherUtils.loadLocations().get(0);
        // The request must end with the first saved location's coordinates, e.g.
        // "/q/48.85,2.35.json".
        assertTrue(request, request.contains("/forecast10day/lang")
                && request.endsWith("/q/" + first.getLatitude() + "," + first.getLongitude() + ".json"));
        // Fetches the same URL again to get the values the notification should show.
        JSONObject day = new JSONObject(get(request)).getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        View shown = notifications().getNotification(414).contentView.apply(host.app, null);
        // The low and high are shown in the place-name field, e.g. "4° - 12°".
        assertEquals(day.getJSONObject("low").getString("celsius") + "\u00b0 - "
                + day.getJSONObject("high").getString("celsius") + "\u00b0", text(shown, R.id.tv_name_location));
        assertEquals(day.getString("conditions"), text(shown, R.id.tv_weather_status));
        assertRecentLocalTime(day.getJSONObject("date").getString("tz_long"), text(shown, R.id.tv_time));
        assertEquals(iconFor(day.getString("icon_url")), image(shown, R.id.iv_weather_icon));

        WeatherUtils.cancelAlarm(host.app); // switched off, it no longer fires
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void smallIconByTemperatureFromMinus130To140_elseCustom_unreadableOrNoneGivesLauncher() {
        host = new AppHost();
        Context context = host.app;
        // Every whole temperature from -130 to 140 inclusive, 271 values, has its own icon.
        for (int t = -130; t <= 140; t++) {
            int id = WeatherUtils.getTempIconResId(context, "" + t);
            assertEquals((t < 0 ? "ft" : "f") + Math.abs(t), context.getResources().getResourceEntryName(id));
        }
        // One past either end falls back to the custom icon.
        assertEquals(R.drawable.ic_stat_custom, WeatherUtils.getTempIconResId(context, "141"));
        assertEquals(R.drawable.ic_stat_custom, WeatherUtils.getTempIconResId(context, "-131"));

        // a page whose temperature could not be read shows "--"
        WeatherNotification notifier = new WeatherNotification(host.service(), MainActivity.class);
        // With no location the launcher icon is used.
        notifier.startWeatherForeground(null); // no location yet
        assertEquals(R.mipmap.ic_launcher, foreground().icon);
        LocationInfo info = new LocationInfo();
        // An unreadable temperature "--°" also gives the launcher icon.
        info.setTemperature("--\u00b0");
        notifier.updateWeather(info);
        assertEquals(R.mipmap.ic_launcher, notifier.getNotification().icon);
    }

    private MainActivity launchAndLoad() {
        host = new AppHost();
        MainActivity main = host.launchMain();
        host.runUntil("page 0 in the notification", () -> foreground() != null && host.pageZeroForecastFile().exists());
        host.settle();
        return main;
    }

    private Notification foreground() {
        return shadowOf(host.service()).getLastForegroundNotification();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** As if more than 30 s had passed since page 0's last download, so that a reload downloads. */
    private static void markPageZeroStale() {
        // Zero is older than any real last-update time, so the next reload is treated as stale.
        PrefsManager.getInstance().putLong("EXTRA_LAST_UPDATED_0", 0L);
    }

    private static void phoneUpFor(Duration duration) {
        // Advances the main looper's clock and runs whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static long downloads(String part) {
        // Counts over the whole log, so callers compare before and after values.
        return AppHost.server().requestLog().stream().filter(uri -> uri.contains(part)).count();
    }

    private static String get(String url) throws Exception {
        // The stream is closed by try-with-resources; the body is decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int iconFor(String url) {
        // Takes the file name between the last '/' and the last '.', e.g. ".../nt_clear.gif" gives
        // "nt_clear", looked up as drawable "ic_nt_clear".
        String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        int id = host.app.getResources().getIdentifier("ic_" + name, "drawable", host.app.getPackageName());
        // getIdentifier returns 0 when no such drawable exists.
        assertTrue(name, id != 0);
        return id;
    }

    private static int image(View root, int id) {
        // Compares drawables by the resource id they were created from, via Robolectric's shadow.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Shown as HH:mm of the place's zone, at most two minutes ago. */
    private static void assertRecentLocalTime(String zone, String shown) {
        LocalTime now = LocalTime.now(ZoneId.of(zone));
        // Adding 1440 then taking the remainder handles midnight: shown 23:59 and now 00:01 give
        // -1438 + 1440 = 2 minutes.
        long age = (Duration.between(LocalTime.parse(shown), now).toMinutes() + 1440) % 1440;
        assertTrue(zone + " " + shown + " at " + now, age <= 2);
    }
}
