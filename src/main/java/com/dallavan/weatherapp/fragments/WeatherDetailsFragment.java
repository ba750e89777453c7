/*
 * Shows a scrolling list of hourly or daily forecast rows over a weather background. The caller
 * passes raw forecast maps through setHourlyData or setDailyData before the view is created.
 * onViewCreated then reads the arguments: the icon URL picks the background, and the id picks
 * which data set to convert. Each map becomes a ForecastBase whose units follow
 * WeatherUtils.Settings, and the list is handed to a WeatherlyAdapter in a vertical RecyclerView.
 * The action bar is hidden while this screen shows and is shown again once the back button's
 * slide-out animation completes.
 */
package com.dallavan.weatherapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.helper.BannerAdLoader;
import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.adapter.WeatherlyAdapter;
import com.dallavan.weatherapp.core.AnimationHelper;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ForecastBase;
import com.google.android.gms.ads.AdSize;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherDetailsFragment extends BaseFragment {

    private static final String TAG = WeatherDetailsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private WeatherlyAdapter adapter;
    /**
     * Rows shown by the adapter. This list is cleared before each rebuild, so a recreated view
     * does not append duplicate rows.
     */
    private List<ForecastBase> forecastBaseList = new ArrayList<>();
    private ImageView backButton;
    /**
     * Stays null until setHourlyData is called. Rows are built only in onViewCreated, so data set
     * after that point is not shown.
     */
    private List<HashMap<String, String>> hourlyForecastList = null;
    private List<HashMap<String, String>> dailyForecastList = null;
    private TextView titleBar;
    private ImageView backgroundImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    /**
     * Uses getView(), so it works only after the view exists. It is called from onViewCreated.
     */
    private void loadAds() {
        BannerAdLoader.with(getContext(), (ViewGroup) getView().findViewById(R.id.admob_banner)).setAdSize(AdSize.SMART_BANNER)
                .setAdUnitId(activity.getString(R.string.smart_banner_ad_id))
                .load();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the whole setup is skipped: no ads, no rows, no adapter and no back
        // button handler.
        if (getArguments() != null) {

            // Setting a listener makes the root clickable, so taps on empty areas are consumed
            // here instead of reaching views behind this layout.
            getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            loadAds();

            titleBar = (TextView) view.findViewById(R.id.tv_title_bar);

            // Hidden here and restored in onBackClicked before the back navigation.
            setActionBarVisible(false);

            String iconUrl = getArguments().getString("EXTRA_WEATHER_ICON_URL");

            backgroundImage = (ImageView) view.findViewById(R.id.background_weather_details);

            ImageView ivBackgroundBlurred = (ImageView) view.findViewById(R.id.iv_background_blurred);

            ivBackgroundBlurred.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));
            ivBackgroundBlurred.setAlpha(0.5f);

            // The background resource is chosen from the file name at the end of the icon URL, not
            // from the full URL.
            int backgroundRes = WeatherUtils.getWeatherBackgroundRes(WeatherUtils.getFileName(iconUrl));

            WeatherUtils.setImageSafely(backgroundImage, backgroundRes);

            int weatherlyId = getArguments().getInt("EXTRA_WEATHERLY_ID");

            Log.d(TAG, "weatherly_id: " + weatherlyId);

            // An id of 1993 builds hourly rows and 1994 builds daily rows. Any other id builds no
            // rows, but the adapter and back button are still set up.
            if (weatherlyId == 1993) {

                titleBar.setText(activity.getString(R.string.hourly_weather));

                if (hourlyForecastList == null) {
                    // With no data the list stays empty, but the adapter and the back button are
                    // still set up below.
                    hourlyForecastList = new ArrayList<>();
                }

                forecastBaseList.clear();

                for (int i = 0; i < hourlyForecastList.size(); i++) {

                    HashMap<String, String> item = hourlyForecastList.get(i);

                    ForecastBase forecastBase = new ForecastBase();

                    forecastBase.setCloudCover(item.get("sky") + "%");

                    // String concatenation turns a missing key into "null°". For example, with
                    // Celsius on and dewpoint_metric "12", the dew point reads "12°".
                    forecastBase.setDewPoint((WeatherUtils.Settings.useCelsius ? item.get("dewpoint_metric") : item.get("dewpoint_english")) + "\u00B0");
                    forecastBase.setTempRange((WeatherUtils.Settings.useCelsius ? item.get("temp_metric") : item.get("temp_english")) + "\u00B0");

                    String originalTime = item.get("hour") + ":" + item.get("min");
                    // The time is assembled as "hour:min" first, for example "14:05", and
                    // converted by to12Hour only when the 24-hour setting is off.
                    String time = WeatherUtils.Settings.use24HourFormat ? originalTime : WeatherUtils.to12Hour(originalTime);

                    String date = item.get("mday") + "/" + item.get("mon");

                    // Produces a label such as "14:05 (3/7)": day of month first, then month.
                    forecastBase.setDayName(time + " (" + date + ")");
                    forecastBase.setHumidity(item.get("humidity") + "%");
                    // Pressure units follow the kilometers setting, not the Celsius setting.
                    forecastBase.setPressure(WeatherUtils.Settings.useKilometers ? item.get("mslp_metric") + " mbar" : item.get("mslp_english") + " in");
                    forecastBase.setIconUrl(item.get("icon_url"));
                    // Unlike the temperatures above, wind chill gets no degree suffix.
                    forecastBase.setWindChill(WeatherUtils.Settings.useCelsius ? item.get("windchill_metric") : item.get("windchill_english"));
                    forecastBase.setWindDirection(item.get("dir"));

                    forecastBaseList.add(forecastBase);
                }
            } else if (weatherlyId == 1994) {
                titleBar.setText(activity.getString(R.string.daily_weather));

                if (dailyForecastList == null) {
                    dailyForecastList = new ArrayList<>();
                }

                forecastBaseList.clear();

                for (int i = 0; i < dailyForecastList.size(); i++) {

                    HashMap<String, String> item = dailyForecastList.get(i);

                    ForecastBase forecastBase = new ForecastBase();

                    // Gives a range such as "10 ~ 18"; the degree sign is added once, after the
                    // high value.
                    String tempRange = WeatherUtils.Settings.useCelsius ? item.get("low_celsius") + " ~ " + item.get("high_celsius") :
                            item.get("low_fahrenheit") + " ~ " + item.get("high_fahrenheit");

                    forecastBase.setTempRange(tempRange + "\u00B0");
                    // The daily label puts the month first, for example "7/3-Mon", which is the
                    // reverse of the hourly day/month order.
                    forecastBase.setDayName(item.get("month") + "/" + item.get("day") + "-" + item.get("weekday_short"));
                    forecastBase.setHumidity(item.get("avehumidity") + "%");
                    forecastBase.setPrecipitation(WeatherUtils.Settings.useKilometers ? item.get("qpf_mm") + " mm" : item.get("qpf_in") + " in");
                    forecastBase.setIconUrl(item.get("icon_url"));
                    forecastBase.setWindDirection(item.get("wind"));
                    forecastBase.setWindSpeed(WeatherUtils.Settings.useKilometers ? item.get("wind_kph") + " kph" : item.get("wind_mph") + " mph");

                    forecastBaseList.add(forecastBase);
                }
            }

            // The adapter is built after the rows are filled, so it starts with the complete list.
            adapter = new WeatherlyAdapter(activity, forecastBaseList);

            recyclerView = (RecyclerView) view.findViewById(R.id.rv_weatherly);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(adapter);

            backButton = (ImageView) view.findViewById(R.id.btn_back);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked();
                }
            });
        }
    }

    /**
     * The host's back handling runs only after the slide-out animation finishes, and the action
     * bar is shown again first so the previous screen has it.
     */
    private void onBackClicked() {
        AnimationHelper.startAnimation(activity, backButton, R.anim.slide_out_left, new AnimationHelper.AnimationCallback() {
            @Override
            public void onComplete() {
                setActionBarVisible(true);

                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    private void setActionBarVisible(boolean visible) {
        // Returns early if the fragment is not attached or the host has no support action bar. The
        // cast requires the host to be MainActivity.
        if (activity == null || ((MainActivity) activity).getSupportActionBar() == null) return;

        if (visible) {
            ((MainActivity) activity).getSupportActionBar().show();
        } else {
            ((MainActivity) activity).getSupportActionBar().hide();
        }
    }

    /**
     * Stores the reference as given. It must be called before onViewCreated for the rows to
     * appear.
     */
    public void setHourlyData(List<HashMap<String, String>> hourlyForecastList) {
        this.hourlyForecastList = hourlyForecastList;
    }

    public void setDailyData(List<HashMap<String, String>> dailyForecastList) {
        this.dailyForecastList = dailyForecastList;
    }

    @Override
    public void onDestroy() {
        // Passes the details background view to setImageSafely with -1 before destruction; the
        // pager fragment makes the same call on its background view when its view is destroyed.
        WeatherUtils.setImageSafely(backgroundImage, -1);

        super.onDestroy();
    }
}
