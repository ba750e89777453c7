package com.dallavan.weatherapp;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.tplay.local.weatherpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
        assertSame(host.service(), activity.getWeatherService());
    }
}
