/*
 * Robolectric tests of the radar screen: opening it from the main drawer, showing and hiding its
 * overlay grid, choosing an overlay, taking a place from the picker, starting without a location,
 * and escaping the place name in the generated HTML. launchRadar starts the activity with a
 * location extra and runs pending main-looper work. loadedPage checks that the WebView's last URL
 * is the cached radar.html and returns that file's text. Before an action, tests load about:blank
 * into the WebView, so a later loadedPage call proves the action loaded the page again.
 */
package com.dallavan.weatherapp.radar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dallavan.weatherapp.AppHost;
import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.core.FileSaver;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dallavan.weatherapp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    @Test
    public void drawerRadarOpensPageForCurrentPlaceAndExitFinishes() {
        AppHost host = new AppHost();
        MainActivity main = host.launchMain();
        // Waits until page 0 has a view with a non-empty header time, because the current location
        // read next comes from the loaded pager.
        host.runUntil("page 0 loaded", () -> host.page(0) != null && host.page(0).getView() != null
                && text(host.page(0).getView(), R.id.tv_header_time).length() > 0);
        ItemWeatherLocation current = ((WeatherPagerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_container)).getCurrentLocation();
        assertEquals("Paris, France", current.getName());

        // Robolectric only records activities that are started, so the recorded intent is used to
        // build RadarActivity by hand; idle() first runs any work the click posted.
        main.findViewById(R.id.nav_radar).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), started.getComponent().getClassName());
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, started).setup().get();

        assertEquals("Paris, France", text(radar.getWindow().getDecorView(), R.id.tv_name_location));
        assertEquals(radar.getString(R.string.r_wind), text(radar.getWindow().getDecorView(), R.id.tv_radar_type));
        String page = loadedPage(radar);
        // The page must carry the default wind overlay, the coordinates of the current place and
        // its name in the popup's setContent call.
        assertTrue(page, page.contains("W.setOverlay(\"wind\")"));
        assertTrue(page, page.contains("lat: " + current.getLatitude() + ",")
                && page.contains("lon: " + current.getLongitude() + ","));
        assertTrue(page, page.contains(".setContent(\"Paris, France\")"));
        assertTrue(((WebView) radar.findViewById(R.id.wv_radar)).getSettings().getJavaScriptEnabled());

        radar.findViewById(R.id.iv_exit_radar).performClick();
        assertTrue(radar.isFinishing());
    }

    @Test
    public void optionsButtonTogglesGridAndChosenOverlayIsHighlightedAndLoaded() {
        RadarActivity radar = launchRadar(new ItemWeatherLocation("Hanoi, Vietnam", 21.0285, 105.8542));
        RecyclerView grid = radar.findViewById(R.id.rv_radar_options);
        View optionsButton = radar.findViewById(R.id.iv_radar_options);
        // The grid starts hidden, and each click on the options button flips it.
        assertEquals(View.GONE, grid.getVisibility());
        optionsButton.performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        optionsButton.performClick();
        assertEquals(View.GONE, grid.getVisibility());
        // The third click leaves the grid shown; idle() lets the RecyclerView lay out, so
        // findViewHolderForAdapterPosition returns holders.
        optionsButton.performClick();
        idle();
        assertEquals(13, grid.getAdapter().getItemCount());
        // Position 0 (wind, the default) is drawn as selected, with black text on white; position
        // 3 is unselected, with white text on gray.
        assertEquals(Color.BLACK, labelColor(grid, 0));
        assertEquals(Color.WHITE, labelColor(grid, 3));
        assertEquals(Color.WHITE, backgroundColor(grid, 0));
        assertEquals(Color.GRAY, backgroundColor(grid, 3));
        ((WebView) radar.findViewById(R.id.wv_radar)).loadUrl("about:blank");

        // Picking position 3 (clouds) should hide the grid, relabel the overlay and reload the
        // page with the same latitude.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(radar.getString(R.string.r_clouds), text(radar.getWindow().getDecorView(), R.id.tv_radar_type));
        String page = loadedPage(radar);
        assertTrue(page, page.contains("W.setOverlay(\"clouds\")") && page.contains("lat: 21.0285,"));

        // After the grid is reopened, the highlight has moved from position 0 to position 3.
        optionsButton.performClick();
        idle();
        assertEquals(Color.WHITE, labelColor(grid, 0));
        assertEquals(Color.BLACK, labelColor(grid, 3));
    }

    @Test
    public void placeFromPickerReloadsThereAndPickerThatCannotStartToasts() {
        RadarActivity radar = launchRadar(new ItemWeatherLocation("Paris, France", 48.8566, 2.3522));
        radar.findViewById(R.id.fab_locations).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(radar).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.location.places.ui.AUTOCOMPLETE", picker.intent.getAction());
        ((WebView) radar.findViewById(R.id.wv_radar)).loadUrl("about:blank");

        // A simulated picker result; these extra keys are the ones the test expects the activity
        // to read.
        shadowOf(radar).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("place_name", "Tokyo, Japan").putExtra("place_address", "Tokyo")
                .putExtra("place_lat", 35.6762).putExtra("place_lng", 139.6503));
        idle();
        assertEquals("Tokyo, Japan", text(radar.getWindow().getDecorView(), R.id.tv_name_location));
        String page = loadedPage(radar);
        assertTrue(page, page.contains("lat: 35.6762,") && page.contains("lon: 139.6503,")
                && page.contains(".setContent(\"Tokyo, Japan\")") && page.contains("W.setOverlay(\"wind\")"));

        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // this click cannot start the picker and must show the unknown_location toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        radar.findViewById(R.id.fab_locations).performClick();
        idle();
        assertEquals(radar.getString(R.string.unknown_location), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(radar).getNextStartedActivityForResult());
    }

    @Test
    public void withoutLocationToastsAndLoadsNothing() {
        // Without the location extra, the activity should toast show_radar_failed and never load a
        // URL.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)).setup().get();
        idle();
        assertEquals(radar.getString(R.string.show_radar_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) radar.findViewById(R.id.wv_radar)).getLastLoadedUrl());
    }

    @Test
    public void placeNameStaysInsideItsStringLiteralAsPlainText() {
        // The name mixes an apostrophe, double quotes, a non-ASCII letter, tags, an entity, a
        // closing script tag, a backslash before a quote, and both kinds of line break.
        String name = "Bob's \"Caf\u00e9\" <b>&amp; </script>\\\" \nnext\rline";
        String html = RadarHtmlBuilder.buildHtml("wind", "100%", "100vh", 1.5, 2.5, 5, name);
        String open = ".setContent(\"";
        // Points just past the opening quote of the JavaScript string passed to setContent.
        int start = html.indexOf(open) + open.length();
        StringBuilder value = new StringBuilder();
        int i = start;
        // Reads the string literal as JavaScript would: it stops at the first unescaped double
        // quote, and a backslash takes the next character, with n and r becoming line breaks, so
        // \" gives a quote and \\ a backslash.
        for (; html.charAt(i) != '"'; i++) {
            char c = html.charAt(i);
            // A raw line break inside a JavaScript string literal is a syntax error.
            assertFalse("raw line break in the literal", c == '\n' || c == '\r');
            if (c == '\\') {
                c = html.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            value.append(c);
        }
        // The literal must end exactly where the builder closes the setContent call, which shows
        // that no quote in the name ended it early.
        assertTrue(html.substring(i), html.startsWith("\")\n        .openOn( map );", i));
        String markup = value.toString();
        // Even after the JavaScript escapes are undone, the value must hold no raw angle bracket
        // or quote, so the popup gets it as text and not as markup.
        assertFalse(markup, markup.contains("<") || markup.contains(">") || markup.contains("\""));
        // &amp; is decoded last, so the name's literal "&amp;", escaped as "&amp;amp;", decodes
        // back to "&amp;" and not to "&".
        assertEquals(name, markup.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&"));
    }

    private static RadarActivity launchRadar(ItemWeatherLocation location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
                .putExtra("EXTRA_CURRENT_ITEM_LOCATION_RADAR", location);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        idle();
        return radar;
    }

    /**
     * The text of radar.html, after checking that the WebView's last url is that file (tests load
     * about:blank before an action to see that it reloads).
     */
    private static String loadedPage(RadarActivity radar) {
        File file = new File(radar.getCacheDir(), "radar.html");
        assertEquals("file:///" + file.getAbsolutePath(),
                shadowOf((WebView) radar.findViewById(R.id.wv_radar)).getLastLoadedUrl());
        String page = FileSaver.readFromFile(file.getAbsolutePath());
        assertNotNull(page);
        return page;
    }

    /**
     * The holder at this position must already be laid out, which the callers make sure of with
     * idle().
     */
    private static int labelColor(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tv_radar_type)).getCurrentTextColor();
    }

    /**
     * The item background must be a GradientDrawable; the default color of its ColorStateList is
     * the fill that is compared.
     */
    private static int backgroundColor(RecyclerView grid, int position) {
        return ((GradientDrawable) grid.findViewHolderForAdapterPosition(position).itemView.getBackground())
                .getColor().getDefaultColor();
    }

    /**
     * Runs every task queued on the main looper, such as posted runnables and handler callbacks,
     * before the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
