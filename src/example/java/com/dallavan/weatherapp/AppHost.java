package com.dallavan.weatherapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.callbacks.CallbackHolder;
import com.dallavan.weatherapp.callbacks.CallbackRegistry;
import com.dallavan.weatherapp.core.Constants;
import com.dallavan.weatherapp.core.FileSaver;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.fragments.WeatherFragment;
import com.dallavan.weatherapp.services.ServiceRegistry;
import com.dallavan.weatherapp.services.WeatherService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import hotchemi.android.rate.AppRate;
import standin.WeatherStandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the app under Robolectric: the web services (the stand-in server,
 * reached through the JVM's HTTP proxy), install-time permissions, location providers and fixes,
 * the started and bound WeatherService, and the main looper that runs what the app's background
 * tasks post back.
 */
public class AppHost {
    /** Where the phone is (-Dlat, -Dlon; Paris by default): its fixes and its IP lookup's city. */
    public static final double LATITUDE = Double.parseDouble(System.getProperty("lat", "48.8566"));
    public static final double LONGITUDE = Double.parseDouble(System.getProperty("lon", "2.3522"));

    private static WeatherStandInServer server;
    private static int servicesPort;
    private static int tunnelPort;
    private static HttpServer servicesDown;

    public final Application app;
    public final ServiceController<WeatherService> serviceController;
    public ActivityController<MainActivity> mainController;

    /**
     * Uses the server on -Dstandin.port (its https proxy on the next port) when given, else starts
     * one in this JVM that knows where the phone is; https trusts the server's certificate.
     */
    public static synchronized int servicesPort() {
        if (servicesPort == 0) {
            String port = System.getProperty("standin.port");
            if (port != null) {
                servicesPort = Integer.parseInt(port);
                tunnelPort = servicesPort + 1;
            } else {
                server = WeatherStandInServer.start(0, LATITUDE + "," + LONGITUDE);
                servicesPort = server.port();
                tunnelPort = server.tunnelPort();
            }
            try {
                TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                trust.init(WeatherStandInServer.keyStore());
                SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
                context.init(null, trust.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return servicesPort;
    }

    public static WeatherStandInServer server() {
        servicesPort();
        return server;
    }

    /**
     * Points the app's http and https urls at the stand-in, or at a proxy that answers every
     * request with 503 Service Unavailable.
     */
    public static synchronized void setServicesReachable(boolean reachable) {
        int port = servicesPort();
        if (!reachable) {
            if (servicesDown == null) {
                try {
                    servicesDown = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                servicesDown.createContext("/", exchange -> {
                    exchange.sendResponseHeaders(503, -1);
                    exchange.close();
                });
                servicesDown.start();
            }
            port = servicesDown.getAddress().getPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(reachable ? tunnelPort : port));
    }

    public AppHost() {
        setServicesReachable(true);
        app = RuntimeEnvironment.getApplication();
        startFreshProcess();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        serviceController = Robolectric.buildService(WeatherService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherService.class),
                serviceController.get().onBind(new Intent(app, WeatherService.class)));
    }

    /**
     * A phone runs each launch in a new process; Robolectric gives each test a new application but
     * keeps the app's static singletons, so they are started afresh here.
     */
    private void startFreshProcess() {
        try {
            for (Class<?> singleton : new Class<?>[]{PrefsManager.class, ServiceRegistry.class,
                    CallbackRegistry.class, CallbackHolder.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field rate = AppRate.class.getDeclaredField("singleton");
            rate.setAccessible(true);
            rate.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        PrefsManager.initialized = false;
        PrefsManager.init(app, true);
        Constants.ICON_URL_BY_PAGE.clear();
        WeatherUtils.Settings.useCelsius = true;
        WeatherUtils.Settings.useKilometers = true;
        WeatherUtils.Settings.use24HourFormat = true;
    }

    public WeatherService service() {
        return serviceController.get();
    }

    public MainActivity launchMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return mainController.get();
    }

    /**
     * Hands the intents the app started the service with to the service, as the system does.
     */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (WeatherService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, 1);
            }
        }
    }

    public void giveFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Runs the main looper and the services' intents until the condition holds.
     */
    public void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until no background task runs or waits and hands the results to the looper, so that
     * no download of a test ends inside the next one.
     */
    public static void finishBackgroundTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
    }

    /**
     * Lets queued work finish: the looper idles and no new intent arrives for a short while.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            deliverStartedServices();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Where ForecastTask keeps the last forecast page 0 received from the services.
     */
    public File pageZeroForecastFile() {
        return new File(app.getCacheDir(), "LoadWeatherInfoAsync.json");
    }

    /**
     * That forecast: the stand-in's answer that page 0 shows.
     */
    public JSONObject pageZeroForecast() {
        try {
            return new JSONObject(FileSaver.readFromFile(pageZeroForecastFile().getPath()));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static int count(View root, int id) {
        return ((RecyclerView) root.findViewById(id)).getAdapter().getItemCount();
    }

    /**
     * The page fragment the pager made for the given position, or null.
     */
    public WeatherFragment page(int index) {
        for (Fragment fragment : mainController.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherFragment && fragment.getArguments() != null
                    && fragment.getArguments().getInt("EXTRA_TAB_INDEX", -1) == index) {
                return (WeatherFragment) fragment;
            }
        }
        return null;
    }
}
