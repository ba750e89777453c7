/*
 * A service that owns a WeatherLocationHandler running on its own HandlerThread and forwards work
 * to it along two paths. Started intents are dispatched by action in onStartCommand, and bound
 * clients get the instance through WeatherBinder and call the public load methods. onCreate runs
 * before either path and sets up preferences, the handler and the runtime screen receiver.
 * onDestroy unregisters that receiver and stops locating.
 */
package com.dallavan.weatherapp.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;

import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.receivers.ScreenReceiver;

import java.util.HashMap;
import java.util.List;

public class WeatherService extends Service {

    public final static String ACTION_MAIN_APP = "com.service.weather.ACTION_WEATHER_MAIN_APP";
    public final static String ACTION_NOTIFICATION = "com.service.weather.ACTION_WEATHER_NOTIFICATION";
    public final static String ACTION_LOCK_SCREEN = "com.service.weather.ACTION_WEATHER_LOCK_SCREEN";
    public final static String ACTION_WIDGET = "com.service.weather.ACTION_WEATHER_WIDGET";
    public final static String ACTION_REQUEST_LOC_UPDATE = "com.location.ACTION_REQUEST_LOC_UPDATE";
    public final static String ACTION_REQUEST_LOC_REMOVE = "com.location.ACTION_REQUEST_LOC_REMOVE";
    private final IBinder binder = new WeatherBinder();
    private WeatherLocationHandler handler;
    private LocationCallback listener = null;
    private ScreenReceiver screenReceiver = null;

    /**
     * The public load methods use the handler created in onCreate, and the system calls onCreate
     * before onBind or onStartCommand, so bound callers find it set.
     */
    public void loadTab(int index) {
        handler.loadWeatherInfo(index);
    }

    public void refresh() {
        handler.startLocationUpdates();
    }

    public void loadLocation(ItemWeatherLocation loc, int index) {
        handler.loadWeatherData(loc, index);
    }

    /**
     * Unlike loadLocation, this calls fetchWeather directly with its first argument false.
     */
    public void loadLocationQuiet(ItemWeatherLocation loc, int index) {
        handler.fetchWeather(false, loc, index);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences are initialised here because ScreenReceiver reads them through
        // PrefsManager.getInstance once it is registered below.
        PrefsManager.init(this, true);

        HandlerThread handlerThread;
        // Handler work runs on this dedicated thread instead of the main thread, at display-urgent
        // priority.
        handlerThread = new HandlerThread("WeatherServiceHandler", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        handlerThread.start();
        final Looper looper = handlerThread.getLooper();

        handler = new WeatherLocationHandler(looper, this, listener);
        registerScreenReceiver();
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Android delivers screen-on and screen-off broadcasts only to receivers registered at
        // runtime, so the registration is done here in code.
        registerReceiver(screenReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, in which case the service simply keeps
        // running. Returning START_STICKY asks the system to recreate the service if it is killed.
        if (intent == null || intent.getAction() == null) {
            return Service.START_STICKY;
        }
        switch (intent.getAction()) {
            case ACTION_MAIN_APP:
                handler.handleIntent(intent);
                break;
            case ACTION_NOTIFICATION:
                break;
            case ACTION_LOCK_SCREEN:
                handleLockScreenAction(intent);
                break;
            case ACTION_REQUEST_LOC_UPDATE:
                handler.startLocationUpdates();
                break;
            case ACTION_REQUEST_LOC_REMOVE:
                break;
            case ACTION_WIDGET:
                handleWidgetAction(intent);
                break;
            default:
                break;
        }
        return Service.START_STICKY;
    }

    private void handleWidgetAction(Intent intent) {
        Logger.debug("handleActionWidget=" + intent);
        handler.refresh();
    }

    private void handleLockScreenAction(Intent intent) {
        // A missing extra reads as -1. Tab 0 starts location updates and loads tab 0, and every
        // other value, including the -1 sent by ScreenReceiver, opens the lock-screen activity.
        int tabIndex = intent.getIntExtra("tab_index", -1);
        if (tabIndex == 0) {
            handler.startLocationUpdates();
            loadTab(tabIndex);
        } else {
            Logger.debug("show lock screen here");
            Intent lockScreenIntent = new Intent(WeatherService.this, WLockScreenActivity1.class);
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
            // reuses an existing lock-screen activity by clearing the activities above it.
            lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lockScreenIntent);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate is unregistered before the base-class cleanup runs.
        unregisterScreenReceiver();
        if (handler != null) {
            handler.stopLocating();
        }
        super.onDestroy();
    }

    /**
     * Listeners receive weather data as string maps together with the tab index it belongs to.
     */
    public interface WeatherServiceListener extends LocationCallback {
        void onWeatherLoaded(int index);

        void showCurrentConditions(HashMap<String, String> currentWeather, int index);

        void showDailyForecast(List<HashMap<String, String>> days, int index);

        void showTodayForecast(HashMap<String, String> today, int index);

        void showHourlyForecast(List<HashMap<String, String>> hours, int index);

        void showSunTimes(HashMap<String, String> sunTimes, int index);
    }

    /**
     * LocationCallback is the value type stored in ServiceRegistry, and WeatherServiceListener
     * extends it with the weather display calls.
     */
    public interface LocationCallback {
        void onLocationChanged(ItemWeatherLocation location);
    }

    public class WeatherBinder extends Binder {
        /**
         * Returns the running service itself, so a bound client calls loadTab, refresh and the
         * load methods directly in the same process.
         */
        public WeatherService getService() {
            return WeatherService.this;
        }
    }
}
