/*
 * Builds and maintains the foreground-service notification that shows weather for one LocationInfo
 * in a compact and an expanded RemoteViews. The constructor builds the notification, attaches both
 * views, and registers a receiver for the reload and magic-wand broadcasts fired by buttons in
 * those views. The receiver debounces taps. A reload tap goes to the listener, and a magic-wand
 * tap cycles the background image and hands the updated notification to the listener for
 * reposting. updateWeather rebuilds the notification for a new small icon, so it reattaches the
 * saved views before filling them.
 */
package com.dallavan.weatherapp.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.models.LocationInfo;
import com.tplay.local.weatherpro.R;

public class WeatherNotification {
    private static final String TAG = WeatherNotification.class.getSimpleName();

    private Service service;
    private Notification notification;
    private NotificationCompat.Builder builder;
    private RemoteViews compactView;
    private RemoteViews expandedView;

    /**
     * Background drawables the magic-wand button steps through in order; backgroundIndex selects
     * one.
     */
    private int[] backgrounds = new int[]{
            R.drawable.ic_bg2,
            R.drawable.nt_partly_cloudy_night_bg,
            R.drawable.dt_overcast_day_bg,
            R.drawable.dt_snowy_day_bg,
            R.drawable.nt_snowy_night_bg };
    /**
     * Static, so the chosen background is shared by every instance and survives creating a new one
     * in the same process; setupViews and restoreForeground reapply it.
     */
    private static int backgroundIndex = 0;
    /**
     * When true, backgrounds are set by resource id; when false, each one is decoded into a bitmap
     * and sent to the views.
     */
    private boolean useResourceBackground = true;

    /**
     * Uptime in milliseconds of the most recent tap of each kind. These start at 0, so the first
     * tap after boot-time uptime exceeds the interval and is accepted.
     */
    private long lastMagicWandTime;
    private long lastReloadTime;

    private static final long MIN_CLICK_INTERVAL_MS = 600;
    public static boolean isMagicWandBusy = false;
    public static boolean isReloadBusy = false;

    private NotificationListener listener;

    public interface NotificationListener {
        void onNotificationUpdated(Notification notification);
        void onReloadRequested();
    }

    /**
     * buildNotification must come first, since setupViews writes the RemoteViews onto the
     * notification it creates.
     */
    public WeatherNotification(Service service, Class<?> mainActivityClass) {
        this.service = service;
        buildNotification(mainActivityClass);
        setupViews();
    }

    private void setupViews() {
        compactView = new RemoteViews(service.getPackageName(), R.layout.notification);
        notification.contentView = compactView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            expandedView = new RemoteViews(service.getPackageName(), R.layout.notification_expanded);
            notification.bigContentView = expandedView;
        }

        // Set initial background
        notification.contentView.setImageViewResource(R.id.iv_bg_noti, backgrounds[backgroundIndex]);
        notification.bigContentView.setImageViewResource(R.id.iv_bg_xnoti, backgrounds[backgroundIndex]);

        registerReloadAction();
        registerMagicWandAction();
    }

    public void resetViews() {
        notification.contentView = compactView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = expandedView;
        }
    }

    /**
     * Tapping the notification body opens the given activity. SINGLE_TOP reuses it when it is
     * already on top, and FLAG_UPDATE_CURRENT lets a later PendingIntent with request code 0
     * replace this one's extras.
     */
    private void buildNotification(Class<?> mainActivityClass) {
        builder = new NotificationCompat.Builder(service);

        // Intent that opens the given activity
        Intent notificationIntent = new Intent(service, mainActivityClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        builder.setTicker(service.getResources().getString(R.string.app_name));
        builder.setAutoCancel(false);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(R.mipmap.ic_launcher);

        notification = builder.build();
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Order matters: updateSmallIcon rebuilds the notification from the builder, the new object
     * lacks the custom views, and resetViews reattaches the same view objects before they are
     * filled. A null location is ignored.
     */
    public void updateWeather(LocationInfo locationInfo) {
        if (locationInfo != null) {
            updateSmallIcon(locationInfo);
            resetViews();
            updateCompactView(locationInfo);
            updateExpandedView(locationInfo);
        }
    }

    private void updateSmallIcon(LocationInfo locationInfo) {
        try {
            // The last character of the temperature is dropped, so "25°" becomes "25" for the icon
            // lookup. An empty temperature gives substring(0, -1), which throws and falls back to
            // the launcher icon.
            String temp = locationInfo.getTemperature().substring(0, locationInfo.getTemperature().length() - 1);
            int iconResId = WeatherUtils.getTempIconResId(service, temp);
            builder.setSmallIcon(iconResId);
        } catch (Exception e) {
            e.printStackTrace();
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        notification = builder.build();
    }

    private void updateCompactView(LocationInfo locationInfo) {
        if (locationInfo != null) {
            compactView.setTextViewText(R.id.tv_temperature, locationInfo.getTemperature());
            compactView.setTextViewText(R.id.tv_name_location, locationInfo.getCity());
            compactView.setTextViewText(R.id.tv_weather_status, locationInfo.getCondition());

            // getIconUrl must not be null here. The name between the last "/" and the last "."
            // becomes the drawable name, so "a/b/sun.png" maps to ic_sun. A URL without a "."
            // makes substring throw, which is caught, and the icon is left as it was.
            if (!locationInfo.getIconUrl().isEmpty()) {
                try {
                    String iconUrl = locationInfo.getIconUrl();
                    String iconName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.lastIndexOf("."));
                    compactView.setImageViewResource(R.id.iv_weather_icon,
                            service.getResources().getIdentifier("ic_" + iconName, "drawable", service.getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            compactView.setTextViewText(R.id.tv_time, locationInfo.getLocalTime());
        }
    }

    private void updateExpandedView(LocationInfo locationInfo) {
        if (locationInfo != null) {
            expandedView.setTextViewText(R.id.tv_temp_xnoti, locationInfo.getTemperature());
            expandedView.setTextViewText(R.id.tv_location_xnoti, locationInfo.getCity());
            expandedView.setTextViewText(R.id.tv_status_xnoti, locationInfo.getCondition());

            // Same icon-name rule as the compact view, applied to the expanded view's icon.
            if (!locationInfo.getIconUrl().isEmpty()) {
                try {
                    String iconUrl = locationInfo.getIconUrl();
                    String iconName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.lastIndexOf("."));
                    expandedView.setImageViewResource(R.id.iv_icon_xnoti,
                            service.getResources().getIdentifier("ic_" + iconName, "drawable", service.getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            expandedView.setTextViewText(R.id.tv_time_xnoti, locationInfo.getLocalTime());
        }
    }

    private void registerReloadAction() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_RELOAD_NOTIFICATION);
        service.registerReceiver(receiver, filter);

        // This broadcast and the magic-wand one both use request code 0, but their actions differ,
        // so the system keeps them as two separate PendingIntents.
        Intent reloadBroadcast = new Intent(Constants.ACTION_RELOAD_NOTIFICATION);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            reloadBroadcast.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            reloadBroadcast.setFlags(0);
        }

        PendingIntent reloadIntent = PendingIntent.getBroadcast(
                service, 0, reloadBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        // The reload button lives only in the compact view, and the magic-wand button only in the
        // expanded view.
        compactView.setOnClickPendingIntent(R.id.iv_sync, reloadIntent);
    }

    private void registerMagicWandAction() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_MAGIC_WAND_NOTIFICATION);
        service.registerReceiver(receiver, filter);

        Intent intent = new Intent(Constants.ACTION_MAGIC_WAND_NOTIFICATION);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(0);
        }

        PendingIntent nextIntent = PendingIntent.getBroadcast(
                service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedView.setOnClickPendingIntent(R.id.iv_magic_xnoti, nextIntent);
    }

    /**
     * Receives both button broadcasts. It is registered without a Handler, so it runs on the main
     * thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case Constants.ACTION_RELOAD_NOTIFICATION:
                        Logger.debug(TAG, "reload 1");
                        // The tap time is stored even when the tap is rejected, so rapid tapping
                        // keeps being refused. For taps at 0, 500 and 1000 ms, the second and
                        // third each see 500 ms elapsed and are ignored.
                        long reloadNow = SystemClock.uptimeMillis();
                        long reloadElapsed = reloadNow - lastReloadTime;
                        lastReloadTime = reloadNow;

                        // A tap also needs the busy flag clear. The flag is set here and cleared
                        // 600 ms later by scheduleReloadReset.
                        if (reloadElapsed > MIN_CLICK_INTERVAL_MS && !isReloadBusy) {
                            isReloadBusy = true;
                            scheduleReloadReset();

                            if (listener != null) {
                                listener.onReloadRequested();
                            }
                        }
                        break;

                    case Constants.ACTION_MAGIC_WAND_NOTIFICATION:
                        Logger.debug(TAG, "magic 1");
                        long magicNow = SystemClock.uptimeMillis();
                        long magicElapsed = magicNow - lastMagicWandTime;
                        lastMagicWandTime = magicNow;

                        if (magicElapsed > MIN_CLICK_INTERVAL_MS && !isMagicWandBusy) {
                            isMagicWandBusy = true;
                            scheduleMagicWandReset();

                            // Change background
                            backgroundIndex++;
                            if (backgroundIndex >= backgrounds.length) {
                                backgroundIndex = 0;
                            }

                            Logger.debug(TAG, "bgType=" + backgroundIndex);

                            if (useResourceBackground) {
                                notification.contentView.setImageViewResource(R.id.iv_bg_noti, backgrounds[backgroundIndex]);
                                notification.bigContentView.setImageViewResource(R.id.iv_bg_xnoti, backgrounds[backgroundIndex]);
                            } else {
                                // The bitmap path clears each image before setting the new one.
                                // The expanded view gets a mutable copy, so the two views do not
                                // share one Bitmap object.
                                Bitmap bitmap = WeatherUtils.decodeBitmap(context.getResources(), backgrounds[backgroundIndex]);
                                notification.contentView.setImageViewBitmap(R.id.iv_bg_noti, null);
                                notification.contentView.setImageViewBitmap(R.id.iv_bg_noti, bitmap);
                                notification.bigContentView.setImageViewBitmap(R.id.iv_bg_xnoti, null);
                                notification.bigContentView.setImageViewBitmap(R.id.iv_bg_xnoti,
                                        bitmap.copy(bitmap.getConfig(), true));
                            }

                            // Changes to the RemoteViews do not show until the notification is
                            // posted again, so the listener receives it for reposting.
                            if (listener != null) {
                                listener.onNotificationUpdated(notification);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * new Handler() binds to the calling thread's looper, which is the main thread when called
     * from the receiver, so the reset runs there after 600 ms.
     */
    private void scheduleMagicWandReset() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isMagicWandBusy = false;
            }
        }, MIN_CLICK_INTERVAL_MS);
    }

    private void scheduleReloadReset() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isReloadBusy = false;
            }
        }, MIN_CLICK_INTERVAL_MS);
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public WeatherNotification setListener(NotificationListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * updateWeather runs first so the notification handed to startForeground already carries the
     * new icon and text.
     */
    public void startWeatherForeground(LocationInfo locationInfo) {
        updateWeather(locationInfo);
        service.startForeground(Constants.FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * Reapplies the current background and posts again under the same id, which replaces the
     * notification already shown.
     */
    public void restoreForeground() {
        notification.contentView.setImageViewResource(R.id.iv_bg_noti, backgrounds[backgroundIndex]);
        notification.bigContentView.setImageViewResource(R.id.iv_bg_xnoti, backgrounds[backgroundIndex]);
        service.startForeground(Constants.FOREGROUND_NOTIFICATION_ID, notification);
    }

    public void stopForegroundNotification() {
        // Passing true also removes the notification from the status bar.
        service.stopForeground(true);
    }
}
