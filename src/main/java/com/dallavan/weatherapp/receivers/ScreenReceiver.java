/*
 * Reacts to screen-off broadcasts by asking WeatherService to run its lock-screen action, gated by
 * a stored preference. WeatherService registers this receiver at runtime for screen-on and
 * screen-off broadcasts.
 */
package com.dallavan.weatherapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.services.WeatherService;

public class ScreenReceiver extends BroadcastReceiver {

    private static final String TAG = ScreenReceiver.class.getSimpleName();
    private WeatherService service = null;

    public ScreenReceiver() {
    }

    public ScreenReceiver(WeatherService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.debug("ACTION_SCREEN_OFF");

            // The option defaults to true, so the lock screen is requested until the user turns it
            // off.
            boolean isShowLockScreen =
                    PrefsManager.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", true);

            if (isShowLockScreen) {
                // The intent carries no tab_index extra, so WeatherService reads -1 and opens the
                // lock-screen activity.
                Intent lockScreenIntent = new Intent(context, WeatherService.class);
                lockScreenIntent.setAction(WeatherService.ACTION_LOCK_SCREEN);
                context.startService(lockScreenIntent);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
        }
    }
}
