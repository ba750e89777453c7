/*
 * Checks the home-screen weather widget after page 0 loads: a widget placed before launch and one
 * added afterwards must both show the place, date, time, temperatures, wind, status and icon.
 * Expected values come from the same forecast JSON and from the main screen's own views. A custom
 * shadow turns provider-wide updates into updates of each placed widget id. Further tests cover
 * saving and loading widget data, the refresh button starting WeatherService with ACTION_WIDGET,
 * and the body opening MainActivity.
 */
package com.dallavan.weatherapp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.receivers.WeatherAppWidgetProvider;
import com.dallavan.weatherapp.services.WeatherService;
import com.tplay.local.weatherpro.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;

import static com.dallavan.weatherapp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetTest.ProviderUpdates.class)
public class WeatherWidgetTest {

    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    /** The phone's part that Robolectric lacks: an update by provider name reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The provider's widget ids come from the shadow's own records, so only widgets
            // created through createWidget receive the update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private AppHost host;

    @Test
    public void widgetsShowPageZeroPlaceAfterLoad_addedOneFromSavedData() throws Exception {
        host = new AppHost();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // Placed before launch so the page-0 load itself must fill it.
        int placed = widgets.createWidget(WeatherAppWidgetProvider.class, R.layout.weather_appwidget);
        MainActivity main = host.launchMain();
        host.runUntil("widget filled", () -> host.pageZeroForecastFile().exists()
                && text(widgets.getViewFor(placed), R.id.tv_name_location).length() > 0);
        host.settle();
        // a widget added after the load builds its views in onUpdate from the saved widget data
        int added = widgets.createWidget(WeatherAppWidgetProvider.class, R.layout.weather_appwidget);

        JSONObject answer = host.pageZeroForecast();
        JSONObject now = answer.getJSONObject("current_observation");
        JSONObject today = answer.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        // The forecast day's zone is used for both the date and the time checks.
        String zone = today.getJSONObject("date").getString("tz_long");
        String place = text(main.getWindow().getDecorView(), R.id.title_location);
        // The wind text is taken from page 0's view, so widget and page must agree.
        String wind = text(host.page(0).getView(), R.id.tv_wind);
        assertEquals("Paris, France", place);
        assertEquals(now.getString("wind_dir") + " | " + now.getString("wind_kph") + " kph", wind);
        for (int id : new int[]{placed, added}) {
            View widget = widgets.getViewFor(id);
            assertEquals(place, text(widget, R.id.tv_name_location));
            DateTime local = new DateTime(DateTimeZone.forID(zone));
            String date = text(widget, R.id.tv_date);
            // The format gives e.g. "Sat.12/19/2026"; the date two minutes earlier is also
            // accepted in case the day changed just after the widget was updated.
            assertTrue(date, date.equals(local.toString("EEE.MM/dd/yyyy"))
                    || date.equals(local.minusMinutes(2).toString("EEE.MM/dd/yyyy")));
            LocalTime shown = LocalTime.parse(text(widget, R.id.tv_time));
            // The remainder after adding 1440 keeps the age right across midnight, e.g. 23:59
            // against 00:01 gives 2.
            long age = (Duration.between(shown, LocalTime.now(ZoneId.of(zone))).toMinutes() + 1440) % 1440;
            assertTrue(shown + " in " + zone, age <= 2);
            // Cast to int truncates toward zero, e.g. "9.6" is expected as "9".
            assertEquals("" + (int) Float.parseFloat(now.getString("temp_c")), text(widget, R.id.tv_temp));
            assertEquals("\u00b0C", text(widget, R.id.tv_unit_temp));
            assertEquals(today.getJSONObject("high").getString("celsius") + "\u00b0", text(widget, R.id.tv_max_temp));
            assertEquals(today.getJSONObject("low").getString("celsius") + "\u00b0", text(widget, R.id.tv_min_temp));
            assertEquals(wind, text(widget, R.id.tv_wind));
            assertEquals(now.getString("weather"), text(widget, R.id.tv_wea_status));
            String icon = now.getString("icon_url");
            // Reduces the icon URL to its file name with an "ic_" prefix, e.g. ".../nt_clear.gif"
            // becomes "ic_nt_clear".
            icon = "ic_" + icon.substring(icon.lastIndexOf('/') + 1, icon.lastIndexOf('.'));
            assertEquals(icon, host.app.getResources().getResourceEntryName(shadowOf(((ImageView)
                    widget.findViewById(R.id.iv_weather_icon_weatherly)).getDrawable()).getCreatedFromResId()));
        }
    }

    @Test
    public void savedWidgetDataLoadsBackEveryValue() {
        new AppHost();
        ItemWeatherWidget saved = new ItemWeatherWidget("Tokyo, Japan", "Sat.12/19/2026", 35.6762, 139.6503,
                "12\u00b0", "4\u00b0", "9", "21:05", "http://icons.wxug.com/i/c/k/nt_clear.gif", "Clear",
                "N | 3.1 mph");
        // All eleven values are saved and must come back unchanged.
        WeatherUtils.saveWidget(saved);
        assertEquals(values(saved), values(WeatherUtils.loadWidget()));
    }

    private static String values(ItemWeatherWidget w) {
        // Joins every getter into one string, so one assertion compares all fields and its message
        // shows which one differs; doubles are turned into text by concatenation.
        return String.join(" | ", w.getName(), "" + w.getLatitude(), "" + w.getLongitude(), w.getDate(),
                w.getTime(), w.getHighTemp(), w.getLowTemp(), w.getTemperature(), w.getIconUrl(), w.getCondition(),
                w.getWind());
    }

    @Test
    public void refreshButtonReachesServiceAndReloads_bodyOpensMainActivity() {
        host = new AppHost();
        host.launchMain();
        host.runUntil("page 0 loaded", () -> host.pageZeroForecastFile().exists());
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        host.giveFix(AppHost.LATITUDE, AppHost.LONGITUDE); // the first fix ends the location updates
        host.settle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        View widget = widgets.getViewFor(widgets.createWidget(WeatherAppWidgetProvider.class, R.layout.weather_appwidget));

        long downloads = downloads();
        // as if more than 30 s had passed since page 0's last download, so that a reload downloads
        PrefsManager.getInstance().putLong("EXTRA_LAST_UPDATED_0", 0L);
        widget.findViewById(R.id.iv_sync_widget).performClick();
        // The sync button must start WeatherService with ACTION_WIDGET; peek leaves the intent in
        // the queue.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(WeatherService.ACTION_WIDGET, started.getAction());
        assertEquals(WeatherService.class.getName(), started.getComponent().getClassName());
        host.runUntil("page 0 downloaded", () -> downloads() > downloads);
        // Location updates must run again after the widget's reload.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Drains the queue so the next started activity read is the one the body click starts.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // earlier starts are not the widget's
        }
        widget.findViewById(R.id.iv_open_app_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    private static long downloads() {
        return AppHost.server().requestLog().stream().filter(uri -> uri.contains("/conditions/")).count();
    }
}
