/*
 * Each test builds a fresh AppHost, which resets the app's singletons, grants location permissions
 * and routes http and https through the local server, then launches MainActivity and drives the
 * looper until the main screen shows a place. The first tests check that a GPS fix, or without one
 * the IP lookup, names the title and fills page 0 from the forecast the app cached, and that
 * unreachable services end in a toast. Another checks the settings dialogs for a missing network
 * or location. The rest draw the scrolling title and the hourly and daily charts into bitmaps
 * directly, without a forecast.
 */
package com.dallavan.weatherapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.core.FileSaver;
import com.dallavan.weatherapp.core.HttpDownloader;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.customviews.RunningTextView;
import com.dallavan.weatherapp.customviews.chart.ChartColumn;
import com.dallavan.weatherapp.customviews.chart.ChartItem;
import com.dallavan.weatherapp.customviews.chart.DailyChart;
import com.dallavan.weatherapp.customviews.chart.HourlyChart;
import com.tplay.local.weatherpro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.dallavan.weatherapp.AppHost.text;
import static com.dallavan.weatherapp.AppHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen shows the current location's weather, found by a fix or by the IP lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherTest {

    /**
     * Waits for every AsyncTask the test started and hands its result to the looper, so a late
     * download cannot write into the next test's cache file or views.
     */
    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    /**
     * The proxy system properties are JVM-wide and outlive a test, so after
     * failedLookupShowsItsToast points them at the 503 server, this routes the next test back to
     * the real server.
     */
    @After
    public void reachServices() {
        AppHost.setServicesReachable(true);
    }

    @Test
    public void fixIsNamedAndItsWeatherFillsPageZero() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain();
        host.runUntil("page 0", () -> host.page(0) != null);
        // The app reloads a page from the network only 30 s after its last download.
        PrefsManager.getInstance().putLong("EXTRA_LAST_UPDATED_0", 0L);

        // The fix is far from the host's default location, so a title and cached forecast for this
        // place show that the fix, not the IP lookup, drove them.
        host.giveFix(51.5074, -0.1278);
        // The title, the cached forecast's time zone and the page's views are checked together, so
        // the loop ends only once the fix has reached all three.
        host.runUntil("London on page 0", () -> title(activity).equals("London, United Kingdom")
                && FileSaver.readFromFile(host.pageZeroForecastFile().getPath()).contains("Europe/London")
                && !text(host.page(0).getView(), R.id.tv_header_status).isEmpty()
                && count(host.page(0).getView(), R.id.rv_icon_daily) > 0);
        host.settle();

        // Expected values come from the forecast the page read from the cache file, so the test
        // follows whatever the server answered.
        JSONObject answer = host.pageZeroForecast();
        JSONObject current = answer.getJSONObject("current_observation");
        JSONObject today = answer.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        View page = host.page(0).getView();
        // The header shows the whole-degree part: a temp_c of "12.7" parses to 12.7 and casts to
        // 12, so "12" is expected; casting truncates toward zero, so "-3.6" gives "-3".
        assertEquals(String.valueOf((int) Double.parseDouble(current.getString("temp_c"))), text(page, R.id.tv_header_temp));
        assertEquals("°C", text(page, R.id.tv_header_unittemp));
        assertEquals(current.getString("weather"), text(page, R.id.tv_header_status));
        // Five spaces separate the high and low parts, exactly as the view's text holds them.
        assertEquals("High " + today.getJSONObject("high").getString("celsius") + "°     Low "
                + today.getJSONObject("low").getString("celsius") + "°", text(page, R.id.tv_header_highlowtemp));
        // Kilometres, the default, give metric units.
        assertEquals(current.getString("wind_dir") + " | " + current.getString("wind_kph") + " kph", text(page, R.id.tv_wind));
        ViewGroup rows = page.findViewById(R.id.ln_weather_footer_ext);
        // Footer rows are read by position: index 1 is precipitation, 3 is pressure and 4 is
        // visibility, so reordering the footer layout breaks these checks.
        assertEquals(current.getString("precip_today_metric") + " mm", text(rows.getChildAt(1), R.id.tv_information_ext_value));
        assertEquals(current.getString("pressure_mb") + " mbar", text(rows.getChildAt(3), R.id.tv_information_ext_value));
        assertEquals(current.getString("visibility_km") + " km", text(rows.getChildAt(4), R.id.tv_information_ext_value));
        // These are the 24 hourly and 10 daily items the page builds from the server's forecast.
        assertEquals(24, count(page, R.id.rv_icon_hourly));
        assertEquals(10, count(page, R.id.rv_icon_daily));
        // The server logs every request, so a geocode request with the fix's exact coordinates
        // shows the fix was looked up by name.
        assertTrue(AppHost.server().requestLog().contains(
                "https://maps.googleapis.com/maps/api/geocode/json?latlng=51.5074,-0.1278"));
    }

    @Test
    public void withoutFixTheIpLookupNamesThePlace() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain();
        // The test fetches the same IP lookup the app uses, through the same proxy, so the
        // expected city, country and coordinates are whatever the server answers.
        JSONObject ip = new JSONObject(HttpDownloader.download(activity.getString(R.string.ip_api)));

        host.runUntil("page 0", () -> host.page(0) != null
                && !text(host.page(0).getView(), R.id.tv_header_temp).isEmpty());
        assertEquals(ip.getString("city") + ", " + ip.getString("country"), title(activity));
        // The forecast path is built from the lookup's coordinates as text, e.g. lat "48.85" and
        // lon "2.35" give "/q/48.85,2.35.json".
        String place = "/q/" + ip.getString("lat") + "," + ip.getString("lon") + ".json";
        assertTrue(AppHost.server().requestLog().stream().anyMatch(uri -> uri.endsWith(place)));
    }

    @Test
    public void failedLookupShowsItsToast() {
        AppHost host = new AppHost();
        // Set after the constructor, which makes services reachable, and before the launch, so the
        // launch's first lookup already gets 503.
        AppHost.setServicesReachable(false);
        MainActivity activity = host.launchMain();

        host.runUntil("the toast", () -> activity.getString(R.string.cannot_get_your_current_location)
                .equals(ShadowToast.getTextOfLatestToast()));
        // An empty title shows that nothing named a place after the failure.
        assertEquals("", title(activity));
    }

    @Test
    public void missingNetworkOrLocationAsksForTheirSettings() {
        AppHost host = new AppHost();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launch show the network-settings dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = host.launchMain();
        assertDialog(offline.getString(R.string.msg_network_setttings));
        // The offline activity is destroyed before the next launch; assertDialog accepts only a
        // dialog that is still showing with exactly the expected text.
        host.mainController.destroy();

        // The network comes back as a connected Wi-Fi, so location is the only thing missing on
        // the second launch.
        shadowOf(connectivity).setDefaultNetworkActive(true);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // AppHost enabled both providers; turning both off leads to the no-GPS dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity noLocation = host.launchMain();
        assertDialog(noLocation.getString(R.string.messageNoGps));
    }

    /**
     * Scans every dialog shown so far, not only the latest, and returns at the first one still
     * showing whose message text equals message exactly.
     */
    private static void assertDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return;
            }
        }
        throw new AssertionError("no dialog says " + message);
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.title_location)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleWithItsTextInTheLayoutScrollsWhenTooWide() {
        // A single line much wider than the 60-pixel width it is given leaves the text room to
        // scroll.
        RunningTextView title = new RunningTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Llanfairpwllgwyngyll, United Kingdom")
                .addAttribute(android.R.attr.singleLine, "true").build());
        title.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), UNSPECIFIED);
        title.layout(0, 0, 60, title.getMeasuredHeight());
        // With native graphics the bitmaps hold real pixels, so sameAs can tell two drawings
        // apart; two identical drawings in a row would mean the text stands still.
        assertFalse("the text moves from one frame to the next", drawn(title).sameAs(drawn(title)));
    }

    @Test
    public void chartsWithoutBackgroundOrHeightDrawEdgeDataSets() {
        // The activity serves only as a context and as the parent window for the charts.
        MainActivity activity = new AppHost().launchMain();
        int width = WeatherUtils.getScreenSize(activity)[0];
        int[] draws = new int[2];
        HourlyChart hourly = new HourlyChart(activity).setDrawListener(() -> draws[0]++);
        DailyChart daily = new DailyChart(activity).setDrawListener(() -> draws[1]++);
        View charts = charts(activity, hourly, daily);

        // One hour and three flat days (spread 0) are the edge data: a single point and a zero
        // range between low and high; the wrap-content frame makes each chart's height come from
        // its own measuring.
        hourly.setData(hours(1), width);
        daily.setData(days(3, 0), width);
        drawCharts(charts);
        assertTrue("both charts get a height", hourly.getHeight() > 0 && daily.getHeight() > 0);
        assertTrue("both charts draw", draws[0] > 0 && draws[1] > 0);
        // Drawing an empty daily list must finish without throwing; nothing else is asserted.
        daily.setData(new ArrayList<ChartColumn>(), width);
        drawCharts(charts);
    }

    /**
     * Removing and re-adding the frame detaches and reattaches the charts before more data
     * arrives; the hourly chart must then be wide enough for its 24th item, and the daily chart's
     * column spacing must equal that of a chart never attached.
     */
    @Test
    public void chartsReattachedLayOutMoreDataLikeFreshOnes() {
        MainActivity activity = new AppHost().launchMain();
        int width = WeatherUtils.getScreenSize(activity)[0];
        HourlyChart hourly = new HourlyChart(activity);
        DailyChart daily = new DailyChart(activity);
        View charts = charts(activity, hourly, daily);
        hourly.setData(hours(4), width);
        daily.setData(days(1, 8), width);
        drawCharts(charts);
        ViewGroup content = (ViewGroup) charts.getParent();
        content.removeView(charts);
        content.addView(charts);

        ArrayList<ChartItem> hours = hours(24);
        hourly.setData(hours, width);
        daily.setData(days(10, 8), width);
        DailyChart fresh = new DailyChart(activity);
        fresh.setData(days(10, 8), width);
        drawCharts(charts);
        // getX is the item's position as set by setData and layout; it must lie inside the width
        // the chart took.
        assertTrue("the last hour lies on the chart", hours.get(23).getX() < hourly.getWidth());
        assertEquals(fresh.getDistance2Cols(), daily.getDistance2Cols());
    }

    /**
     * An UNSPECIFIED spec lets a view take whatever size it asks for.
     */
    private static final int UNSPECIFIED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /** The charts in a wrap-content frame on the main screen. */
    private static View charts(MainActivity activity, View... charts) {
        FrameLayout frame = new FrameLayout(activity);
        for (View chart : charts) {
            frame.addView(chart, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(frame);
        return frame;
    }

    /** Lays the charts' frame out at the size it asks for, then draws it. */
    private static void drawCharts(View charts) {
        charts.measure(UNSPECIFIED, UNSPECIFIED);
        charts.layout(0, 0, charts.getMeasuredWidth(), charts.getMeasuredHeight());
        drawn(charts);
    }

    private static Bitmap drawn(View view) {
        // Each bitmap side is at least 1 pixel, so a view not yet laid out, of size 0, still gets
        // a 1x1 bitmap to draw into.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static ArrayList<ChartItem> hours(int count) {
        ArrayList<ChartItem> hours = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Temperatures cycle from 10 to 14 by i % 5, so hour 7 gets 12; the labels run "0:00",
            // "1:00" and so on.
            hours.add(new ChartItem(i, 10 + i % 5, i + ":00", ""));
        }
        return hours;
    }

    /** Columns as the main screen builds them: low, then high. */
    private static ArrayList<ChartColumn> days(int count, int spread) {
        ArrayList<ChartColumn> days = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every column has low 12 and high 12 + spread, so spread 0 gives flat columns and
            // spread 8 gives 12 to 20.
            days.add(new ChartColumn(i, 12, 12 + spread, "Mon", ""));
        }
        return days;
    }
}
