/*
 * Checks the lock-screen overlay activity that a screen-off broadcast starts.
 * launchAndTurnScreenOff loads page 0, sends the broadcast and finds the WLockScreenActivity1
 * start intent, then builds that activity with Robolectric and stores it in the shared host and
 * lock fields. Those fields must be set before overlay, text, count and assertClosed are used. The
 * private lockScreenView is read by reflection, and its texts and list sizes are compared with the
 * page-zero forecast JSON. Further cases cover swipe, ringing call, pull-to-refresh, no saved
 * location and the option switched off.
 */
package com.dallavan.weatherapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceRegistry;
import com.tplay.local.weatherpro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen-off opens the lock screen overlay with the first saved location's weather.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    /**
     * Both fields are reassigned by each launch, so after a second launch the helpers read the new
     * activity.
     */
    private AppHost host;
    private WLockScreenActivity1 lock;

    @Test
    public void screenOffOpensOverlayWithFirstSavedLocationAndTickingClock() throws Exception {
        launchAndTurnScreenOff();
        // The open activity is registered in ServiceRegistry under its simple class name;
        // assertClosed checks that this entry is gone.
        assertSame(lock, ServiceRegistry.getInstance().getCallback(WLockScreenActivity1.class.getSimpleName()));
        // Waits until the place name, the header clock and the daily list are all filled, since
        // they arrive after asynchronous loading.
        host.runUntil("lock screen filled", () -> text(R.id.tv_name_location).equals("Paris, France")
                && !text(R.id.tv_header_time).isEmpty() && count(R.id.rv_icon_daily) > 0);
        host.settle();

        // Expected values come from the same forecast answer page 0 received, so no weather
        // numbers are hard-coded.
        JSONObject answer = host.pageZeroForecast();
        JSONObject current = answer.getJSONObject("current_observation");
        JSONObject today = answer.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        // The temperature is parsed as a double and cast to int, which truncates toward zero:
        // "12.7" is expected as "12" and "-0.5" as "0".
        assertEquals(String.valueOf((int) Double.parseDouble(current.getString("temp_c"))), text(R.id.tv_header_temp));
        assertEquals("°C", text(R.id.tv_header_unittemp));
        assertEquals(current.getString("weather"), text(R.id.tv_header_status));
        assertEquals(current.getString("wind_dir") + " | " + current.getString("wind_kph") + " kph", text(R.id.tv_wind));
        assertEquals("High " + today.getJSONObject("high").getString("celsius") + "°     Low "
                + today.getJSONObject("low").getString("celsius") + "°", text(R.id.tv_header_highlowtemp));
        ViewGroup rows = overlay().findViewById(R.id.ln_weather_footer_ext);
        // Five extra rows; row 0 must show the humidity as given and row 3 the pressure with "
        // mbar" appended.
        assertEquals(5, rows.getChildCount());
        assertEquals(current.getString("relative_humidity"),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_information_ext_value)).getText().toString());
        assertEquals(current.getString("pressure_mb") + " mbar",
                ((TextView) rows.getChildAt(3).findViewById(R.id.tv_information_ext_value)).getText().toString());
        assertEquals(24, count(R.id.rv_icon_hourly));
        assertEquals(10, count(R.id.rv_icon_daily));
        assertNotNull(((ImageView) overlay().findViewById(R.id.lockscreen_background_weather)).getDrawable());

        TextView clock = overlay().findViewById(R.id.tv_time);
        // The clock is blanked first so that only the tick broadcast can put a time back into it.
        clock.setText("");
        // Colons are padded with spaces, e.g. "09:41" becomes "09 : 41".
        String before = WeatherUtils2.currentTime().replace(":", " : ");
        lock.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.settle();
        String shown = clock.getText().toString();
        // Both the minute read before the tick and the minute after it are accepted, in case the
        // minute turns between them.
        assertTrue(shown, shown.equals(before) || shown.equals(WeatherUtils2.currentTime().replace(":", " : ")));
    }

    @Test
    public void swipeOrRingingCallRemovesOverlayAndPullReloads() throws Exception {
        launchAndTurnScreenOff();
        int before = AppHost.server().requestLog().size();
        // Zero as the last update time marks page 0 as stale, so the refresh below really
        // downloads.
        PrefsManager.getInstance().putLong("EXTRA_LAST_UPDATED_0", 0L);
        SwipeRefreshLayout refresh = overlay().findViewById(R.id.container);
        // Calls the overlay's refresh listener through SwipeRefreshLayout's private mListener,
        // which triggers the reload without a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        host.runUntil("a new forecast download", () -> AppHost.server().requestLog()
                .subList(before, AppHost.server().requestLog().size()).stream().anyMatch(uri -> uri.contains("/conditions/")));

        View swipe = overlay().findViewById(R.id.swipe_btn);
        // An unmeasured view has width 0, so 100 is used as the swipe distance in that case.
        int width = swipe.getWidth() > 0 ? swipe.getWidth() : 100;
        // A down event at x 0 and an up event 10 ms later at the full width form one swipe across
        // the button.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 1, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, width, 1, 0));
        assertClosed();

        // A fresh launch is needed because the first overlay has already closed.
        launchAndTurnScreenOff();
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call state alone must close the overlay, with no touch.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        host.settle();
        assertClosed();
    }

    @Test
    public void withoutSavedLocationItClosesAndWithOptionOffNothingOpens() throws Exception {
        host = new AppHost();
        // With an empty saved list, an activity built without a start intent must finish at once.
        WeatherUtils.saveLocations(new ArrayList<ItemWeatherLocation>());
        lock = Robolectric.buildActivity(WLockScreenActivity1.class).setup().get();
        assertClosed();

        host.launchMain();
        PrefsManager.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        Intent started;
        // Drains every started activity; the loop ends when the queue is empty, and none of the
        // drained intents may name the lock screen.
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            assertFalse(WLockScreenActivity1.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /**
     * Also waits until at least one location is saved, so the overlay has a first location to
     * show.
     */
    private void launchAndTurnScreenOff() {
        host = new AppHost();
        host.launchMain();
        host.runUntil("page 0", () -> host.page(0) != null && !WeatherUtils.loadLocations().isEmpty());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // One-element array so the lambda can hand the found intent out; other started activities
        // are consumed and skipped while polling.
        Intent[] opened = new Intent[1];
        host.runUntil("the lock screen", () -> {
            Intent started = shadowOf(host.app).getNextStartedActivity();
            if (started != null && WLockScreenActivity1.class.getName().equals(started.getComponent().getClassName())) {
                opened[0] = started;
            }
            return opened[0] != null;
        });
        // The activity is built from the captured intent so it sees the same extras the app sent.
        ActivityController<WLockScreenActivity1> controller = Robolectric.buildActivity(WLockScreenActivity1.class, opened[0]);
        lock = controller.setup().get();
        host.settle();
    }

    private void assertClosed() {
        host.settle();
        assertTrue(lock.isFinishing());
        // Closing must drop the overlay reference as well as finish the activity.
        assertNull(overlay());
        assertNull(ServiceRegistry.getInstance().getCallback(WLockScreenActivity1.class.getSimpleName()));
    }

    private View overlay() {
        try {
            Field view = WLockScreenActivity1.class.getDeclaredField("lockScreenView");
            view.setAccessible(true);
            return (View) view.get(lock);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a renamed field, is rethrown unchecked so the
            // calling assertion fails loudly.
            throw new IllegalStateException(e);
        }
    }

    private String text(int id) {
        return ((TextView) overlay().findViewById(id)).getText().toString();
    }

    private int count(int id) {
        return ((RecyclerView) overlay().findViewById(id)).getAdapter().getItemCount();
    }
}
