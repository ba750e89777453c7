/*
 * Checks the main activity's layout at launch and its handling of a dropped WeatherService
 * connection. The second test disconnects the bound connection by hand, then taps GPS and triggers
 * a pull refresh. The refresh spinner must keep running until the connection is restored with the
 * service's own binder. After that, page 0 finishes reloading and the activity again returns the
 * host's service.
 */
package com.dallavan.weatherapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.services.WeatherService;
import com.tplay.local.weatherpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    @Test
    public void startsWithDrawerPagerFragmentAndBoundService() {
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain();

        assertTrue(activity.findViewById(R.id.drawer) instanceof DrawerLayout);
        ViewGroup home = activity.findViewById(R.id.nav_home);
        assertTrue(home.getChildAt(0) instanceof ImageView && home.getChildAt(1) instanceof TextView);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(content instanceof WeatherPagerFragment);
        assertTrue(content.getView().findViewById(R.id.view_pager) instanceof ViewPager);
        // The activity must hold the very service instance the host started, not a copy.
        assertSame(host.service(), activity.getWeatherService());
    }

    @Test
    public void gpsButtonAndPullWhileServiceIsDisconnectedWaitForItsReturn() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain();
        // Waits for the first load to finish, so any refreshing seen later comes from the pull
        // alone.
        host.runUntil("page 0 loaded", () -> host.page(0) != null && !host.page(0).getRefreshLayout().isRefreshing());
        // The first bound connection is the activity's; calling onServiceDisconnected directly
        // simulates the service going away.
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName(host.app, WeatherService.class);
        connection.onServiceDisconnected(name);

        activity.findViewById(R.id.iv_gps).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SwipeRefreshLayout refresh = host.page(0).getRefreshLayout();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        host.settle();
        // With no service connected the reload cannot run, so the spinner must still be on.
        assertTrue(refresh.isRefreshing());

        // Reconnects with the binder from the service's onBind, as the system would deliver it.
        connection.onServiceConnected(name, host.service().onBind(null));
        host.runUntil("page 0 reloaded", () -> !refresh.isRefreshing());
        assertSame(host.service(), activity.getWeatherService());
    }
}
