/*
 * Shows one saved location's weather in a tab: a header with temperature, icon, high/low and local
 * time, a footer of detail rows, and hourly and daily charts with icon strips beneath them.
 * onResume calls loadWeather, which registers the fragment with ServiceRegistry under a key built
 * from the tab index and asks the activity's WeatherService to load the location. The service
 * answers through the show* listener methods, and each one reposts its work onto the fragment's
 * handler before binding views. Once a chart has drawn, onDrawn or onDrawFinished hands its
 * spacing, height and icon coordinates to the matching adapter, and onWeatherLoaded then stops the
 * spinner, requests ads and retints the shared activity background. Several bind steps also write
 * the temperature, local time and icon URL back into the persisted location list at this tab's
 * index.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.adapter.DailyChartAdapter;
import com.dallavan.weatherapp.adapter.HourlyAdapter;
import com.dallavan.weatherapp.core.AnimationHelper;
import com.dallavan.weatherapp.core.Constants;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.NativeAdLoader;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.core.WeatherViewBinder;
import com.dallavan.weatherapp.customviews.chart.ChartColumn;
import com.dallavan.weatherapp.customviews.chart.ChartItem;
import com.dallavan.weatherapp.customviews.chart.DailyChart;
import com.dallavan.weatherapp.customviews.chart.HourlyChart;
import com.dallavan.weatherapp.models.ForecastDay;
import com.dallavan.weatherapp.models.ForecastSummary;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * onDrawn reads layout from the hourly chart and onDrawFinished reads it from the daily chart. The
 * remaining overrides receive the service's results for the location this tab loaded.
 */
public class WeatherFragment extends BaseFragment implements DailyChart.DrawListener, HourlyChart.OnDrawListener, WeatherService.WeatherServiceListener {

    private static final String TAG = WeatherFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefresh;
    private TextView tempView, unitTempView, highLowView, statusView, timeView, moreHourlyView, moreDailyView, windView;
    private ImageView headerIconView, footerIconView;
    private LinearLayout footerExtLayout;
    public ItemWeatherLocation location = null;
    private ImageView backgroundView;
    public String iconUrl = null;
    private Handler handler = null;
    /**
     * Defaults to 0 and is replaced from the arguments in onViewCreated. It is the suffix of the
     * registry key, the index into the persisted location list, and the key for
     * Constants.ICON_URL_BY_PAGE.
     */
    private int tabIndex = 0;
    private ViewGroup admobHolder;
    private FrameLayout admobSmallHolder;
    private boolean adsLoaded = false;
    /**
     * Maps each footer row's label string resource id to its inflated row. addInfoRow fills it and
     * setInfoRowValue reads it. onDestroy sets it to null.
     */
    private HashMap<Integer, View> extraViews = new HashMap<>();
    /**
     * The listener is held in a field so that onDestroyView can remove this same instance from the
     * observer.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private HourlyChart hourlyChart;
    private DailyChart dailyChart;
     private RecyclerView hourlyIconsView;
    private RecyclerView dailyIconsView;

    private HourlyAdapter hourlyAdapter;
    /**
     * This list is handed to HourlyAdapter in initCharts. bindHourlyChart clears and refills that
     * same list object rather than replacing it.
     */
    private List<ForecastSummary> hourlyItems = null;
    private DailyChartAdapter dailyAdapter;
    /**
     * This list is handed to DailyChartAdapter in initCharts. bindDailyChart clears and refills
     * that same list object.
     */
    private List<ForecastDay> dailyItems = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made with no arguments binds to the Looper of the calling thread. onCreate
        // runs on the main thread, so the show* callbacks later post their view work there.
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.w_content_weather, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must be non-null here or this line throws. If the key is absent, the
        // index keeps its current value of 0.
        tabIndex = getArguments().getInt("EXTRA_TAB_INDEX", tabIndex);
        // If no location was passed, location stays null and loadWeather hands null to the
        // service.
        location = getArguments().getParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION");
        // getView() already returns the view from onCreateView at this point. initCharts and
        // setupScrollListener call getView() themselves, so both depend on running after
        // onCreateView.
        initViews(getView());
    }

    private void initViews(View view) {
        Log.d(TAG, "initViews====");
        tempView = (TextView) view.findViewById(R.id.tv_header_temp);
        unitTempView = (TextView) view.findViewById(R.id.tv_header_unittemp);
        highLowView = (TextView) view.findViewById(R.id.tv_header_highlowtemp);

        highLowView.setSelected(true); // to scroll long text

        headerIconView = (ImageView) view.findViewById(R.id.iv_header_icon);
        footerIconView = (ImageView) view.findViewById(R.id.iv_footer_icon);
        statusView = (TextView) view.findViewById(R.id.tv_header_status);
        timeView = (TextView) view.findViewById(R.id.tv_header_time);

        // The blurred background belongs to the activity and is shared by every tab. The cast
        // requires the host to be MainActivity.
        backgroundView = ((MainActivity) getActivity()).getBlurredBackground();
        backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));

        // Starting at 0.5 matches the floor that the scroll listener clamps to, so the first
        // scroll causes no jump in alpha.
        setHeaderAlpha(0.5f);
        setupScrollListener(true);

        moreHourlyView = (TextView) view.findViewById(R.id.tv_more_hourly);
        moreDailyView = (TextView) view.findViewById(R.id.tv_more_daily);

        initCharts();

        windView = (TextView) view.findViewById(R.id.tv_wind);
        windView.setSelected(true); // to scroll long text

        footerExtLayout = (LinearLayout) view.findViewById(R.id.ln_weather_footer_ext);


        // Five rows are added with blank values, in display order. bindCurrentConditions fills
        // them later by label id.
        addInfoRow(footerExtLayout, R.drawable.ic_humidity, R.string.humidity, "");
        addInfoRow(footerExtLayout, R.drawable.ic_precipitation, R.string.precipitation, "");
        addInfoRow(footerExtLayout, R.drawable.ic_dewpoint, R.string.dewpoint, "");

        addInfoRow(footerExtLayout, R.drawable.ic_temper, R.string.pressure, "");
        addInfoRow(footerExtLayout, R.drawable.ic_visibility, R.string.visibility, "");

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.purple);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The first tab reloads all locations and then its own index. Other tabs, and the
                // first while the service is not bound, reload only their own location through
                // refresh.
                if (tabIndex == 0 && ((MainActivity) activity).getWeatherService() != null) {
                    ((MainActivity) activity).getWeatherService().refresh();
                    ((MainActivity) activity).getWeatherService().loadTab(tabIndex);
                } else
                    refresh();
            }
        });
        // Either ad holder may be missing from the layout; loadAds checks each one for null before
        // using it.
        admobHolder = (ViewGroup) view.findViewById(R.id.admob_holder);
        admobSmallHolder = (FrameLayout) view.findViewById(R.id.admob_holder_small);
    }

    private void initCharts() {
        hourlyChart = (HourlyChart) getView().findViewById(R.id.hourly_chart);
        hourlyChart.setDrawListener(this);
        dailyChart = (DailyChart) getView().findViewById(R.id.daily_chart);
        dailyChart.setDrawListener(this);

        hourlyIconsView = (RecyclerView) getView().findViewById(R.id.rv_icon_hourly);
        hourlyItems = new ArrayList<>();

        hourlyAdapter = new HourlyAdapter(activity, hourlyItems);
        // The two strips are filled only after their charts draw, because each icon's position
        // comes from the chart's computed coordinates.
        setupRecyclerView(activity, hourlyIconsView, hourlyAdapter, RecyclerView.HORIZONTAL);

        dailyIconsView = (RecyclerView) getView().findViewById(R.id.rv_icon_daily);
        dailyItems = new ArrayList<>();

        dailyAdapter = new DailyChartAdapter(activity, dailyItems);
        setupRecyclerView(activity, dailyIconsView, dailyAdapter, RecyclerView.HORIZONTAL);
    }

    private void setupRecyclerView(Context context, RecyclerView rvList, RecyclerView.Adapter adapter, @RecyclerView.Orientation int orientation) {
        rvList.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        rvList.setAdapter(adapter);
        // With nested scrolling off, the horizontal strip stays out of the outer ScrollView's
        // nested-scroll handling.
        rvList.setNestedScrollingEnabled(false);
    }

    private void setHeaderAlpha(float alpha) {
        backgroundView.setAlpha(alpha);
    }

    private void setupScrollListener(boolean bScroll) {
        if (bScroll) {
            final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.nested_scroll_view);
            // The listener joins the window's observer, which outlives this view; onDestroyView
            // removes it.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX = scrollView.getScrollX(); //for horizontalScrollView
                    int scrollY = scrollView.getScrollY(); //for verticalScrollView
                    // At scrollY 0 nothing is changed, so the alpha keeps its last value.
                    if (scrollY != 0) {

                        // With a threshold of 792, a scrollY of 200 gives 0.25, which is raised to
                        // 0.5. A scrollY of 600 gives about 0.76. A scrollY of 792 or more sets
                        // 1.0.
                        int threshold = getScrollThreshold();
                        float alpha = scrollY * 1.0f / threshold;
                        Logger.debugValues("onScrollChange2", threshold, scrollY, alpha);
                        // When the alpha is already 1.0 past the threshold, control reaches the
                        // else branch, and its inner test fails, so nothing is set.
                        if (scrollY >= threshold && Float.compare(backgroundView.getAlpha(), 1.0f) != 0) {
                            setHeaderAlpha(1.0f);
                        } else {
                            if (scrollY < threshold) {
                                alpha = scrollY * 1.0f / threshold;
                                alpha = (Float.compare(alpha, 0.5f) >= 0) ? alpha : 0.5f;
                                setHeaderAlpha(alpha);
                            }
                        }
                    }

                }
            });
        }

    }

    public ItemWeatherLocation getLocation() {
        return location;
    }

    public void setLocation(ItemWeatherLocation location) {
        this.location = location;
    }

    private void loadWeather() {
        // The spinner is shown before the request starts. Only stopRefreshing, reached through
        // onWeatherLoaded, hides it again.
        this.swipeRefresh.setRefreshing(true);
        // onDestroy unregisters with the same key. Tabs at different indexes therefore register
        // separately.
        ServiceRegistry.getInstance().register(this, WeatherFragment.class.getSimpleName() + "_" + tabIndex);
        try {
            ((MainActivity) activity).getWeatherService()
                    .loadLocation(location, tabIndex);
        } catch (Exception e) {
            // Any exception, such as the service not yet being bound, is only printed. In that
            // case the spinner stays on.
            e.printStackTrace();
        }
    }

    public void refresh() {
        loadWeather();
    }


    //============================================== LISTENER =========================================================
    @Override
    public void onLocationChanged(ItemWeatherLocation result) {
    }

    @Override
    public void showDailyForecast(final List<HashMap<String, String>> data, int locationIndex) {
        // Posting defers the binding to the handler's main-thread queue, whatever thread the
        // service calls from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With one argument, this call resolves to the private overload below and not back
                // to this override.
                showDailyForecast(data);
            }
        });
    }

    @Override
    public void showTodayForecast(final HashMap<String, String> data, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindHighLow(data);
            }
        });

    }

    @Override
    public void showCurrentConditions(final HashMap<String, String> data, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindCurrentConditions(data);
            }
        });

    }

    @Override
    public void showSunTimes(final HashMap<String, String> data, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindSunTimes(data);
            }
        });

    }

    @Override
    public void showHourlyForecast(final List<HashMap<String, String>> data, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showHourlyForecast(data);
            }
        });
    }


    //====================================== PRIVATE METHODS IMPLEMENTATIONS ========================================

    private void showDailyForecast(final List<HashMap<String, String>> items) {
        // set more option
        if (isAdded())
        WeatherViewBinder.setMoreLink(activity, moreDailyView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler captures the items from this callback, so the details screen
                // gets the data that was on screen when it was bound.
                openDailyDetails(items);
            }
        });

        // draw dailyPoints chart
        bindDailyChart(items);

    }

    private void bindDailyChart(List<HashMap<String, String>> items) {
        ArrayList<ChartColumn> columns = new ArrayList<>();
        columns.clear();
        for (int i = 0; i < items.size(); i++) {

            HashMap<String, String> daysForecast = items.get(i);
            // The temperature keys are chosen per day from the global Celsius setting.
            String maxTemp = (WeatherUtils.Settings.useCelsius) ? daysForecast.get("high_celsius") :
                    daysForecast.get("high_fahrenheit");
            String minTemp = (WeatherUtils.Settings.useCelsius) ? daysForecast.get("low_celsius") :
                    daysForecast.get("low_fahrenheit");
            int iMinY = WeatherUtils.parseIntOrDefault(minTemp);
            int iMaxY = WeatherUtils.parseIntOrDefault(maxTemp);
            // A missing bound copies the other one, and if both are missing the column becomes 0
            // to 0. For example, low "n/a" and high "21" give a column from 21 to 21.
            if (iMinY == WeatherUtils.INVALID_INT) {
                if (iMaxY == WeatherUtils.INVALID_INT) {
                    iMaxY = iMinY = 0;
                } else {
                    iMinY = iMaxY;
                }
            } else if (iMaxY == WeatherUtils.INVALID_INT) {
                iMaxY = iMinY;
            }
            String weekDayTime = daysForecast.get("weekday_short");
            String icon = daysForecast.get("icon_url");
            columns.add(new ChartColumn(i, iMinY, iMaxY, weekDayTime, icon));
        }
        // Index 0 of getScreenSize is passed as the chart width, while getScrollThreshold reads
        // index 1 as the height.
        dailyChart.setData(columns, WeatherUtils.getScreenSize(activity)[0]);

        // The strip's adapter is not notified here. onDrawFinished notifies it after the chart has
        // drawn with the new columns.
        dailyItems.clear();

        Logger.debug("SIZE DAILY=" + items.size());
        dailyItems.addAll(WeatherViewBinder.buildDailyItems(items));
    }


    private void openDailyDetails(final List<HashMap<String, String>> items) {
        // The details fragment is created only when the slide-out animation completes. iconUrl is
        // read from the field at that moment, not at the time of the click.
        AnimationHelper.startAnimation(activity, moreDailyView, R.anim.slide_out_right, new AnimationHelper.AnimationCallback() {
            @Override
            public void onComplete() {
                WeatherDetailsFragment detailsFragment = new WeatherDetailsFragment();
                detailsFragment.setDailyData(items);

                Bundle args = new Bundle();
                // The daily path sends a different id under this key than openHourlyDetails does.
                args.putInt("EXTRA_WEATHERLY_ID", 1994);
                args.putString("EXTRA_WEATHER_ICON_URL", iconUrl);
                detailsFragment.setArguments(args);
                WeatherUtils.addFragment(activity, detailsFragment, WeatherDetailsFragment.class.getSimpleName());
            }
        });
    }

    private void bindCurrentConditions(HashMap<String, String> weather) {

        HashMap<String, TextView> weatherViews = new HashMap<>();
        setInfoRowValue(R.string.humidity, weather.get("relative_humidity"));
        // The useKilometers setting picks metric or imperial keys and units for precipitation,
        // pressure and visibility. String concatenation turns a missing value into the text "null"
        // followed by the unit.
        String precipitationInfo = (WeatherUtils.Settings.useKilometers) ? weather.get("precip_today_metric") + " mm" :
                weather.get("precip_today_in") + " in";
        setInfoRowValue(R.string.precipitation, precipitationInfo);
        String dewPoint = (WeatherUtils.Settings.useCelsius) ? weather.get("dewpoint_c") : weather.get("dewpoint_f");
        // The degree sign is appended without a unit letter. A missing value becomes "null°".
        dewPoint += "\u00b0";
        setInfoRowValue(R.string.dewpoint, dewPoint);

        String pressureInfo = (WeatherUtils.Settings.useKilometers) ? weather.get("pressure_mb") + " mbar" :
                weather.get("pressure_in") + " in";
        setInfoRowValue(R.string.pressure, pressureInfo);

        String visibilityInfo = (WeatherUtils.Settings.useKilometers) ? weather.get("visibility_km") + " km" :
                weather.get("visibility_mi") + " mi";
        setInfoRowValue(R.string.visibility, visibilityInfo);
        TextView[] values = new TextView[]{tempView, windView, statusView};
        // The name array and the view array are paired by position, so their order must match.
        weatherViews.putAll(WeatherViewBinder.mapViews(weatherViews, new String[]{"tv_temp", "tv_wind", "tv_weather_status"}, values));
        WeatherViewBinder.updateViews(weatherViews, weather);

        // temperature
        String temp = (WeatherUtils.Settings.useCelsius) ? weather.get("temp_c") : weather.get("temp_f");
        // The temperature is written into the persisted location list, not into any view here.
        saveTemperature(temp);
        WeatherUtils.setTemperatureUnitLabel(unitTempView);

        // The icon URL is stored in three places: this field for the details screens, the static
        // per-page map that updateTint reads, and the persisted list.
        iconUrl = weather.get("icon_url");
        Constants.ICON_URL_BY_PAGE.put(tabIndex, weather.get("icon_url"));
        saveIconUrl(weather.get("icon_url"));
        Logger.debug("bgIconUrl2=" + iconUrl);
        WeatherUtils.loadIcon(activity, headerIconView, weather.get("icon_url"));
        WeatherUtils.loadIcon(activity, footerIconView, weather.get("icon_url"));
    }

    private void saveTemperature(String temp) {
        // Each save helper reloads the whole list, changes one field at tabIndex, and saves it
        // again. If the list is null or shorter than tabIndex, it is saved back unchanged.
        List<ItemWeatherLocation> locations = WeatherUtils.loadLocations();
        if (locations != null && locations.size() > tabIndex) {
            ItemWeatherLocation item = locations.get(tabIndex);
            item.setCurTemp(temp);
        }
        WeatherUtils.saveLocations(locations);
    }

    private void saveLocalTime(String localTime) {
        // The time stored here is the formatted string from bindHighLow, so it is in 12-hour or
        // 24-hour form depending on the setting.
        List<ItemWeatherLocation> locations = WeatherUtils.loadLocations();
        if (locations != null && locations.size() > tabIndex) {
            ItemWeatherLocation item = locations.get(tabIndex);
            item.setCurTime(localTime);
        }
        WeatherUtils.saveLocations(locations);
    }

    private void saveIconUrl(String bgIconUrl) {
        List<ItemWeatherLocation> locations = WeatherUtils.loadLocations();
        if (locations != null && locations.size() > tabIndex) {
            ItemWeatherLocation item = locations.get(tabIndex);
            item.setUrlIcon(bgIconUrl);
        }
        WeatherUtils.saveLocations(locations);
    }

    private void bindSunTimes(HashMap<String, String> sun) {
        String sunrise = sun.get("sunrise_hour") + ":" + sun.get("sunrise_minute");
        if (!WeatherUtils.Settings.use24HourFormat) {
            sunrise = WeatherUtils.to12Hour(sunrise);
        }
        String sunset = sun.get("sunset_hour") + ":" + sun.get("sunset_minute");
        if (!WeatherUtils.Settings.use24HourFormat) {
            sunset = WeatherUtils.to12Hour(sunset);
        }
    }

    private void bindHighLow(HashMap<String, String> conditions) {
        String maxTemp = WeatherUtils.Settings.useCelsius ? conditions.get("high_celsius") : conditions.get("high_fahrenheit");
        // The degree sign is appended to each bound. For example, 21 and 12 in Celsius give "High
        // 21°     Low 12°" using the localized labels.
        maxTemp += "°";

        String minTemp = WeatherUtils.Settings.useCelsius ? conditions.get("low_celsius") : conditions.get("low_fahrenheit");
        minTemp += "°";

        String highLowText = activity.getString(R.string.high) + " " + maxTemp + "     "
                + activity.getString(R.string.low) + " " + minTemp;
        highLowView.setText(highLowText);

        // Element 0 of the returned array is used as the date and element 1 as the time in the
        // location's zone.
        String[] dateAndTime = WeatherUtils2.getDateAndTimeInZone(conditions.get("tz_long"));
        String time = "";
        if (!WeatherUtils.Settings.use24HourFormat) {
            // With the 24-hour setting off, the time is converted with to12Hour before it is shown
            // and saved.
            time = WeatherUtils.to12Hour(dateAndTime[1]);
        } else time = dateAndTime[1];

        String date = dateAndTime[0];
        saveLocalTime(time);

        timeView.setText(date + " " + time);

    }

    private List<HashMap<String, String>> firstThird(final List<HashMap<String, String>> items) {
        List<HashMap<String, String>> firstItems = new ArrayList<>();
        int count = items.size() / 3;
        for (int i = 0; i < count; i++) {
            firstItems.add(items.get(i));
        }
        return firstItems;
    }

    @Override
    public void onDrawn() {
        Logger.debug(TAG, "onHourlyChartDrawnFinished 123");
        // Column spacing, view height and icon coordinates are known only after the chart draws.
        // That is why the hourly adapter is updated and notified from this callback.
        hourlyAdapter.setWidth(hourlyChart.getDistance2Cols());
        hourlyAdapter.setHeight(hourlyChart.getHeightView());

        hourlyAdapter.setPoints(hourlyChart.getListIconCoords());
        hourlyAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDrawFinished() {
        Logger.debug(TAG, "onDailyChartDrawnFinished 456");

        // The daily adapter receives the same three layout values from the daily chart before it
        // is told to rebind.
        dailyAdapter.setWidth(dailyChart.getDistance2Cols());
        dailyAdapter.setHeight(dailyChart.getHeightView());
        dailyAdapter.setPoints(dailyChart.getListIconCoords());
        dailyAdapter.notifyDataSetChanged();

    }


    private void showHourlyForecast(final List<HashMap<String, String>> itemsAll) {
        Logger.debug("bgIconUrl3=" + iconUrl);
        // Only the link setup depends on isAdded. The chart is bound in every case.
        if (isAdded())
        WeatherViewBinder.setMoreLink(activity, moreHourlyView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHourlyDetails(itemsAll);
            }
        });

        // draw the chart
        bindHourlyChart(itemsAll);
    }

    private void bindHourlyChart(List<HashMap<String, String>> items) {
        ArrayList<ChartItem> points = new ArrayList<>();
        points.clear();
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, String> hourlyForecast = items.get(i);

            // The time label is built as "hour:min", for example "14:05". With the 24-hour setting
            // off, it passes through to12Hour.
            String amPm = hourlyForecast.get("hour") + ":" + hourlyForecast.get("min");
            if (!WeatherUtils.Settings.use24HourFormat) {
                amPm = WeatherUtils.to12Hour(amPm);
            }

            String temp = (WeatherUtils.Settings.useCelsius) ? hourlyForecast.get("temp_metric")
                    : hourlyForecast.get("temp_english");
            int iTemp = WeatherUtils.parseIntOrDefault(temp);
            // An unparsable temperature is drawn as 0 rather than being skipped, which keeps each
            // point's index aligned with its item.
            if (iTemp == WeatherUtils.INVALID_INT) {
                iTemp = 0;
            }

            ChartItem chartItem = new ChartItem(i, iTemp, amPm, hourlyForecast.get("icon_url"));
            points.add(chartItem);
        }

        hourlyChart.setData(points, WeatherUtils.getScreenSize(activity)[0]);
        hourlyItems.clear();

        Logger.debug("SIZE HOURLY=" + items.size());
        hourlyItems.addAll(WeatherViewBinder.buildHourlyItems(items));
    }

    private void openHourlyDetails(final List<HashMap<String, String>> items) {
        AnimationHelper.startAnimation(activity, moreHourlyView, R.anim.slide_out_right, new AnimationHelper.AnimationCallback() {
            @Override
            public void onComplete() {
                WeatherDetailsFragment detailsFragment = new WeatherDetailsFragment();
                detailsFragment.setHourlyData(items);
                Bundle args = new Bundle();
                // The hourly path sends a different id under this key than openDailyDetails does.
                args.putInt("EXTRA_WEATHERLY_ID", 1993);
                args.putString("EXTRA_WEATHER_ICON_URL", iconUrl);
                detailsFragment.setArguments(args);
                WeatherUtils.addFragment(activity, detailsFragment, WeatherDetailsFragment.class.getSimpleName());
            }
        });
    }

    @Override
    public void onWeatherLoaded(int position) {
        // stopt swipe refresh
        stopRefreshing();

        // admob
        loadAds();

        //set tint matching with the current page
        try {
            // Any exception from the tint step, such as a page with no stored icon URL, is printed
            // and ignored.
            updateTint();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateTint() {
        // The activity's current page index is used here, not tabIndex. Whichever tab finishes
        // loading, the background follows the visible page's icon.
        int curIndex = ((MainActivity) activity).getCurrentLocationIndex();
        Logger.debug("curPage=" + curIndex + "_mIdx=" + tabIndex);

        // A page with no entry in ICON_URL_BY_PAGE passes null to getFileName.
        int imageBG = WeatherUtils.getWeatherBackgroundRes(WeatherUtils.getFileName(Constants.ICON_URL_BY_PAGE.get(curIndex)));
        WeatherUtils.setImageSafely(((MainActivity) activity).getBackgroundImage(), imageBG);
    }


    public SwipeRefreshLayout getRefreshLayout() {
        return swipeRefresh;
    }

    @Override
    public void onDestroyView() {
        // getView() is still non-null before super.onDestroyView(). The listener is removed from
        // the observer it was added to.
        getView().findViewById(R.id.nested_scroll_view).getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The key must match the one built in loadWeather for the same tabIndex.
        ServiceRegistry.getInstance().unregister(WeatherFragment.class.getSimpleName() + "_" + tabIndex);
        // After this, extraViews is null. Any later setInfoRowValue call fails and lands in its
        // catch.
        if (extraViews != null) {
            extraViews.clear();
            extraViews = null;
        }

        // Passes -1 for the shared activity background when this tab is destroyed.
        WeatherUtils.setImageSafely(((MainActivity) activity).getBackgroundImage(), -1);

        super.onDestroy();
    }

    public void stopRefreshing() {
        // check swipe refresh isRefreshing
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a full load, including a return from a details fragment.
        refresh();
    }

    private void loadAds() {
        if (!adsLoaded) {
            adsLoaded = false;
            if (admobHolder != null && isAdded()) {
                // The parity of the current millisecond sets the two flags to opposite values.
                // Each holder reads the clock on its own, so the two choices can differ.
                boolean isAppInst = (System.currentTimeMillis() % 2 == 0) ? true : false;
                // The last argument is true for the main holder and false for the small holder.
                NativeAdLoader.loadAds(activity, (FrameLayout) admobHolder, isAppInst, !isAppInst, true);
            }
            if (admobSmallHolder != null && isAdded()) {
                boolean isAppInst = (System.currentTimeMillis() % 2 == 0) ? true : false;
                NativeAdLoader.loadAds(activity, admobSmallHolder, isAppInst, !isAppInst, false);
            }
        }
    }


    private void addInfoRow(LinearLayout container, int iconResId, int labelResId, String value) {
        Context context = container.getContext();
        // The row is inflated without a parent and then added to the container. A repeated label
        // id would replace the map entry while both rows stay in the layout.
        View infoRow = View.inflate(context, R.layout.information_ext_1, null);
        TextView label = (TextView) infoRow.findViewById(R.id.tv_information_ext_label);
        label.setText(context.getString(labelResId));
        TextView valueTextView = (TextView) infoRow.findViewById(R.id.tv_information_ext_value);
        valueTextView.setText(value);
        extraViews.put(labelResId, infoRow);
        container.addView(infoRow);


    }

    private void setInfoRowValue(int labelResId, String value) {
        try {
            // An unknown label id or a null map throws inside the try, and the exception is only
            // printed.
            View infoRow = extraViews.get(labelResId);
            TextView valueTextView = (TextView) infoRow.findViewById(R.id.tv_information_ext_value);
            valueTextView.setText(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // half the screen height minus the action bar height
    private int getScrollThreshold() {
        // For a screen height of 1920 and an action bar of 168, this gives 960 − 168 = 792. The
        // cast truncates any fraction.
        return (int) (WeatherUtils.getScreenSize(activity)[1] / 2.0f - WeatherUtils.getActionBarHeight(activity));
    }

}
