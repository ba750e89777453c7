/*
 * Binds forecast entries as rows. Each row shows a day name, a temperature range, an icon, and up
 * to eight labelled detail lines. A detail line is hidden when its value is null or contains the
 * text -9999. Rows at positions 3, 6, 9 and so on load a native ad into their ad container, and
 * every other row clears it. The context given to the constructor supplies the label strings and
 * is passed to icon and ad loading.
 */
package com.dallavan.weatherapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.core.NativeAdLoader;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ForecastBase;
import com.tplay.local.weatherpro.R;

import java.util.List;

public class WeatherlyAdapter extends RecyclerView.Adapter<WeatherlyAdapter.WeatherlyViewHolder> {
    private static final String TAG = WeatherlyAdapter.class.getSimpleName();
    private Context context;
    /**
     * Set by the constructor and used without a null check.
     */
    private List<ForecastBase> items;

    @Override
    public WeatherlyViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final WeatherlyViewHolder viewHolder, final int position) {
        bindItem(viewHolder, position);
    }

    // Create View Holder
    public WeatherlyViewHolder newViewHolder(ViewGroup mainGroup, int viewType) {
        // Inflate View
        View itemView = LayoutInflater.from(mainGroup.getContext()).inflate(R.layout.item_weatherly_1, mainGroup, false);
        return new WeatherlyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(WeatherlyViewHolder viewHolder, int position) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ForecastBase item = items.get(position);
        // Time
        viewHolder.timeText.setText(item.getDayName());
        // Temperature
        viewHolder.tempText.setText(item.getTempRange());
        // Load Ad
        if (position > 0 && position % 3 == 0) {
            loadAd(viewHolder.adContainer);
        } else {
            viewHolder.adContainer.removeAllViews();
        }
        // Icon
        if (item.getIconUrl() != null && !item.getIconUrl().isEmpty()) {
            WeatherUtils.loadIcon(context, viewHolder.icon, item.getIconUrl());
        }

        // Detail rows
        TextView[] views = {viewHolder.humidityText, viewHolder.dewpointText, viewHolder.precipitationText,
                viewHolder.cloudCoverText, viewHolder.windChillText,viewHolder.pressureText,
                viewHolder.windSpeedText,viewHolder.windDirectText};

        String[] texts = {context.getString(R.string.humidity), context.getString(R.string.dewpoint), context.getString(R.string.precipitation),
                context.getString(R.string.cloud_cover), context.getString(R.string.windchill), context.getString(R.string.pressure),
                context.getString(R.string.windspeed), context.getString(R.string.winddirect)};
        String[] valueTexts = {item.getHumidity(), item.getDewPoint(), item.getPrecipitation(),
                item.getCloudCover(), item.getWindChill(), item.getPressure(), item.getWindSpeed(), item.getWindDirection()};
        for (int i = 0; i < views.length; i++) {
            // Each line reads as the label, two spaces, and the value. For example, "Humidity" and
            // "80%" become "Humidity  80%".
            bindRow(views[i], texts[i] + "  ", valueTexts[i]);
        }



    }

    private void bindRow(TextView view, String text, String value) {
        // The match is on a substring, so a value such as "-9999 mb" is hidden too. GONE also
        // removes the line's space from the layout.
        if(value != null && !value.contains("-9999")) {
            view.setVisibility(View.VISIBLE);
            view.setText(text + value);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    private void loadAd(FrameLayout adContainer) {
        // Alternate between the two ad types based on the clock
        boolean loadAppInstall = System.currentTimeMillis() % 2 == 0;
        NativeAdLoader.loadAds(context, adContainer, loadAppInstall, !loadAppInstall, false);
    }

    public class WeatherlyViewHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        private TextView tempText;
        private ImageView icon;

        private TextView humidityText;
        private TextView dewpointText;
        private TextView precipitationText;
        private TextView cloudCoverText;
        private TextView windChillText;
        private TextView pressureText;
        private TextView windSpeedText;
        private TextView windDirectText;

        /**
         * Holds the native ad, filled by loadAd or emptied on bind.
         */
        private FrameLayout adContainer;

        public WeatherlyViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_time_weatherly);
            tempText = (TextView) itemView.findViewById(R.id.tv_temp_weatherly);
            icon = (ImageView) itemView.findViewById(R.id.iv_weather_icon_weatherly);

            humidityText = (TextView) itemView.findViewById(R.id.tv_humidity);
            dewpointText = (TextView) itemView.findViewById(R.id.tv_dewpoint);
            precipitationText = (TextView) itemView.findViewById(R.id.tv_precipitation);
            cloudCoverText = (TextView) itemView.findViewById(R.id.tv_cloud_cover);
            windChillText = (TextView) itemView.findViewById(R.id.tv_wind_chill);
            pressureText = (TextView) itemView.findViewById(R.id.tv_pressure);
            windSpeedText = (TextView) itemView.findViewById(R.id.tv_wind_speed);
            windDirectText = (TextView) itemView.findViewById(R.id.tv_wind_direct);

            adContainer = (FrameLayout) itemView.findViewById(R.id.admob_native_holder);
        }
    }

    /**
     * Keeps the caller's list without a copy. Changes made to that list need a notify from the
     * caller.
     */
    public WeatherlyAdapter(Context context, List<ForecastBase> items) {
        this.context = context;
        this.items = items;
    }
}
