/*
 * Builds the home-screen widget from the widget data stored through WeatherUtils and pushes it to
 * every widget instance on update. buildViews fills the text views, picks the weather icon
 * drawable from the file name in the icon URL, and wires two click targets. One opens
 * MainActivity, and the other starts WeatherService with ACTION_WIDGET, which makes the service
 * refresh. onUpdate builds a fresh layout for each widget id, so all instances show the same data.
 */
package com.dallavan.weatherapp.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.core.WeatherUtils.Settings;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.services.WeatherService;
import com.tplay.local.weatherpro.R;

public class WeatherAppWidgetProvider extends AppWidgetProvider {

    private final String TAG = WeatherAppWidgetProvider.class.getSimpleName();

    /**
     * Builds the widget layout from the stored widget data. Each view is filled from a getter of
     * ItemWeatherWidget.
     */
    public static RemoteViews buildViews(Context context) {
        ItemWeatherWidget widget = WeatherUtils.loadWidget();

        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_appwidget);

        remoteViews.setViewVisibility(R.id.tv_name_location, View.VISIBLE);
        remoteViews.setTextViewText(R.id.tv_name_location, widget.getName());
        remoteViews.setTextViewText(R.id.tv_date, widget.getDate());

        remoteViews.setTextViewText(R.id.tv_time, widget.getTime());
        remoteViews.setTextViewText(R.id.tv_temp, widget.getTemperature());
        remoteViews.setTextViewText(R.id.tv_unit_temp,
                Settings.useCelsius ? "\u00B0C" : "\u00B0F");
        remoteViews.setTextViewText(R.id.tv_max_temp, widget.getHighTemp());
        remoteViews.setTextViewText(R.id.tv_min_temp, widget.getLowTemp());
        remoteViews.setTextViewText(R.id.tv_wind, widget.getWind());
        remoteViews.setTextViewText(R.id.tv_wea_status, widget.getCondition());

        // weather icon
        try {
            String iconUrl = widget.getIconUrl();
            if (!iconUrl.isEmpty()) {
                // Same rule as the notification: "/icons/rain.gif" becomes the drawable "ic_rain",
                // and a URL without a dot throws inside substring, which the catch absorbs,
                // leaving the icon unchanged.
                String iconName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.lastIndexOf("."));
                String drawableName = "ic_" + iconName;
                int imageResource = context.getResources().getIdentifier(
                        drawableName, "drawable", context.getPackageName());
                remoteViews.setImageViewResource(R.id.iv_weather_icon_weatherly, imageResource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // CLICK OPEN APP
        Intent intent = new Intent(context, MainActivity.class);
        // With request code 0 and no flags, the system returns an existing matching PendingIntent
        // unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.iv_open_app_widget, pendingIntent);

        // CLICK REFRESH
        Intent refreshIntent = new Intent(context, WeatherService.class);
        refreshIntent.setAction(WeatherService.ACTION_WIDGET);
        // FLAG_UPDATE_CURRENT keeps a single refresh PendingIntent and overwrites its extras
        // whenever the widget is rebuilt. The service routes the ACTION_WIDGET action to
        // handleWidgetAction.
        PendingIntent servicePIntent = PendingIntent.getService(context, 0, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_sync_widget, servicePIntent);
        return remoteViews;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // A new RemoteViews is built for each id with identical content, so an empty id array
            // does nothing and two ids show the same view.
            RemoteViews views = buildViews(context);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

    private static boolean isPortrait(Context context) {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        boolean portrait;
        if (display.getWidth() == display.getHeight()) {
            portrait = false;
        } else {
            portrait = display.getWidth() < display.getHeight();
        }
        return portrait;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegating to the base class keeps the standard dispatch of widget broadcasts, including
        // the call to onUpdate.
        super.onReceive(context, intent);
    }

}
