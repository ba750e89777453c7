/*
 * Launches the app under Robolectric through AppHost and gives it a GPS fix at the host's
 * configured coordinates. It waits until page 0 has a header time and at least one daily item,
 * then prints the title, header, wind, footer rows and the hourly and daily item counts. Nothing
 * is asserted; the output goes only to standard output.
 */
package com.dallavan.weatherapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.tplay.local.weatherpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dallavan.weatherapp.AppHost.text;
import static com.dallavan.weatherapp.AppHost.count;

/**
 * The start example (not part of the test run): launches the app as the phone would, gives it a
 * location fix where the phone is (AppHost.LATITUDE, LONGITUDE) and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {

    @Test
    public void showMainScreen() {
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain();
        host.giveFix(AppHost.LATITUDE, AppHost.LONGITUDE);
        // The null check must come first because page 0 exists only once the pager has made its
        // fragment; runUntil throws after 20 seconds if the header time and daily list never fill.
        host.runUntil("page 0 filled", () -> host.page(0) != null
                && text(host.page(0).getView(), R.id.tv_header_time).length() > 0
                && ((RecyclerView) host.page(0).getView().findViewById(R.id.rv_icon_daily)).getAdapter().getItemCount() > 0);
        // Lets work posted after the condition first held finish, so the printed views are not
        // read halfway through an update.
        host.settle();

        View page = host.page(0).getView();
        System.out.println("Title:       " + text(activity.getWindow().getDecorView(), R.id.title_location));
        System.out.println("Temperature: " + text(page, R.id.tv_header_temp) + text(page, R.id.tv_header_unittemp));
        System.out.println("Status:      " + text(page, R.id.tv_header_status));
        System.out.println("Wind:        " + text(page, R.id.tv_wind));
        System.out.println("High/low:    " + text(page, R.id.tv_header_highlowtemp));
        System.out.println("Date/time:   " + text(page, R.id.tv_header_time));
        // Each child of the footer is one label and value row, printed in layout order.
        ViewGroup rows = page.findViewById(R.id.ln_weather_footer_ext);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + text(rows.getChildAt(i), R.id.tv_information_ext_label) + ": "
                    + text(rows.getChildAt(i), R.id.tv_information_ext_value));
        }
        System.out.println("Hourly items: " + count(page, R.id.rv_icon_hourly)
                + ", daily items: " + count(page, R.id.rv_icon_daily));
    }
}
