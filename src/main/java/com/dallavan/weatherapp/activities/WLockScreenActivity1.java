/*
 * Shows a full-screen weather overlay that a user slides away, drawn above other windows through
 * WindowManager instead of as the activity's normal content. onCreate starts listening for call
 * state, builds the overlay window holding a one-page ViewPager, registers with ServiceRegistry
 * and subscribes to minute ticks. The pager's page-0 setup assigns the activity fields that later
 * updates write to. onResume asks WeatherService to load the first saved location, and the
 * service's callbacks are posted to the main thread to fill text, info rows, charts and the
 * background. Dismissal by the swipe button, a ringing call, having no saved locations, or
 * finishing removes the overlay and every registration.
 */
package com.dallavan.weatherapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallavan.weatherapp.adapter.DailyChartAdapter;
import com.dallavan.weatherapp.adapter.HourlyAdapter;
import com.dallavan.weatherapp.core.Constants;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.NativeAdLoader;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.core.WeatherUtils.Settings;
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
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to both charts so that, once each has drawn, its icon row can be placed to match, and to
 * WeatherService for the weather data that fills the page.
 */
public class WLockScreenActivity1 extends AppCompatActivity implements DailyChart.DrawListener,
        HourlyChart.OnDrawListener, WeatherService.WeatherServiceListener {
    // For logging
   private static final String TAG = WLockScreenActivity1.class.getSimpleName();

    private static final int CONTENT_HEIGHT = 280;
    /**
     * The primary time and date pair is bound for page 0 and the secondary pair for any other
     * page; both pairs are refreshed on each minute tick and in onResume.
     */
    TextView tvTime, tvDate, tvTimeSecondary, tvDateSecondary;
    private TextView tvLocationName;
    private LinearLayout lnWeatherFooterExt;
    private ImageView ivBackgroundBlurred;
    private ImageView ivHeaderIcon, ivFooterIcon;
    private TextView tvHeaderTemp;
    private TextView tvHeaderStatus, tvHeaderTime;
    private TextView tvHeaderUnitTemp;
    private TextView tvHeaderHighLowTemp;

    private ViewPager viewPager;
    private LocationPagerAdapter pagerAdapter;

    /**
     * Registered in onCreate and unregistered only in dismissLockScreen, so it keeps the visible
     * clock current while the overlay is up.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A compareTo result of 0 means the action string equals ACTION_TIME_TICK, which
            // Android sends once a minute. The null checks cover ticks that arrive before the
            // pager has built page 0.
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                try {
                    if (null != tvDate)
                        updateTimeAndDate(tvDate, tvTime);
                    if (null != tvDateSecondary)
                        updateTimeAndDate(tvDateSecondary, tvTimeSecondary);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Holds the icon_url from the latest current-conditions update.
     */
    public String backgroundIconUrl = null;
    /**
     * Maps a tag such as "PREFIX_LOCATION0" to the page view that instantiateItem built for that
     * position.
     */
    private Map<String, ViewGroup> pageViews = null;
    private CallStateListener phoneStateListener = null;

    /**
     * Created in inflateLockScreenView during onCreate, on the main thread, so the runnables the
     * service callbacks post run on the main thread. It must exist before the service is started
     * in onResume.
     */
    private Handler handler = null;
    /**
     * Never reassigned in this class, so updateCurrentWeather always stores the icon URL under key
     * 0, the key updateBackgroundIcon reads.
     */
    private int currentIndex = 0;

    ///Fields for system lockscreen - Begin
    public static int getWindowFlags(Context context) {
        // On Lollipop and later only layout-in-screen is used. Below Ice Cream Sandwich only
        // fullscreen is used. Ice Cream Sandwich through KitKat combine fullscreen,
        // layout-in-screen and hardware acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        return WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    }
    private WindowManager windowManager;
    private View lockScreenView;
    private WindowManager.LayoutParams layoutParams;
    private ImageView ivLockScreenBackground;
    private SwipeRefreshLayout refreshLayout;
    ///Fields for system lockscreen - end

    ///Charts
    private HourlyChart hourlyChart;
    private DailyChart dailyChart;
    ///Forecast items
    private RecyclerView rvIconHourly;
    private HourlyAdapter hourlyIconAdapter;
    private RecyclerView rvIconDaily;
    private DailyChartAdapter dailyIconAdapter;
    private ViewGroup admobHolder;
    private TextView tvWind, tvMoreHourly, tvMoreDaily;
    private FrameLayout admobHolderSmall;

    /**
     * On KitKat and later the status bar is made translucent and both the content and navigation
     * parents get a top padding of 24dp converted to pixels, so their content starts below the
     * status bar.
     */
    private void applyStatusBarPadding() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout ln = findViewById(R.id.parent_content_weather);
            int h = WeatherUtils.dpToPx(this, 24);
            ln.setPadding(0, h, 0, 0);

            LinearLayout lnNav = findViewById(R.id.parent_navigationbar);
            lnNav.setPadding(0, h, 0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // pageViews must exist before the pager builds its page. The call-state listener is
        // created before it is registered, and the overlay is built and added to the WindowManager
        // before the minute-tick receiver starts updating its clock.
        super.onCreate(savedInstanceState);
        pageViews = new HashMap<>();
        ///Add call state listener
        phoneStateListener = new CallStateListener();

        registerPhoneStateListener();
        ///Setup view for lockscreen
        setupWindow();
        // Registered under the class's simple name, the same key dismissLockScreen uses to
        // unregister.
        ServiceRegistry.getInstance().register(this, WLockScreenActivity1.class.getSimpleName());

        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

    }

    private void setupWindow() {
        // Allows the activity to show even if the device
        // is locked.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The type, flags and format given here are all replaced further down. Only the
        // full-screen width and height survive unchanged.
        layoutParams = new WindowManager.LayoutParams(
                // Occupies the whole screen
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                // Make contents of the lock screen
                // transparent
                PixelFormat.TRANSLUCENT);

        windowManager = (android.view.WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Applies the parameters to the activity's own window as they stand at this point, before
        // the changes below.
        this.getWindow().setAttributes(layoutParams);

        // For the screen to be oriented in portrait mode
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.OPAQUE;
        // The overlay's window type depends on the platform level: TYPE_PHONE on Lollipop and
        // later, TYPE_SYSTEM_ERROR before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        // Replaces the touch-watching flags set in the constructor with the version-dependent set
        // from getWindowFlags.
        layoutParams.flags = getWindowFlags(this);

        // lockScreenView must be inflated before addView below, because addView needs a non-null
        // view.
        inflateLockScreenView();

        // From here on lockScreenView stays on screen until dismissLockScreen removes it, at the
        // latest when the activity finishes.
        windowManager.addView(lockScreenView, layoutParams);
    }

    @Override
    protected void onResume() {
        // Refreshes the clock for minutes that passed while paused, then requests fresh weather on
        // every resume.
        super.onResume();

        try {
            if (null != tvDate) {
                updateTimeAndDate(tvDate, tvTime);
                updateTimeAndDate(tvDateSecondary, tvTimeSecondary);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        loadWeather(false);
    }

    private void loadWeather(boolean isSystemLoad) {
        // Only the first saved location is loaded. An empty list removes the overlay and finishes
        // the activity, because there is nothing to show.
        List list = WeatherUtils.loadLocations();

        Logger.debug(TAG, "ItemWeatherLocation size=" + list.size());
        if (list.size() > 0) {
            startWeatherService((ItemWeatherLocation) list.get(0), isSystemLoad);
        }  else {
            dismissLockScreen();
        }
    }

    private void startWeatherService(ItemWeatherLocation loc, boolean isSystemLoad) {
        // The action string, a tab_index of 0 and the location extra are what the service
        // receives. Its results come back through this activity's WeatherServiceListener
        // callbacks.
        Intent serviceIntent = new Intent(WLockScreenActivity1.this, WeatherService.class);
        serviceIntent.setAction("com.service.weather.ACTION_WEATHER_LOCK_SCREEN");
        serviceIntent.putExtra("tab_index", 0);
        serviceIntent.putExtra("ItemWeatherLocation", loc);
        startService(serviceIntent);
    }

    private void inflateLockScreenView() {
        handler = new Handler();
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent because the view is attached directly to the WindowManager in
        // setupWindow rather than to the activity layout.
        lockScreenView = inflater.inflate(R.layout.viewparent_lockscreen, null);
        SwipeButton swipeButton = lockScreenView.findViewById(R.id.swipe_btn);
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // Sliding the button to its active state is the normal way to close the overlay.
                if (active)
                    dismissLockScreen();
            }
        });

        ivLockScreenBackground = lockScreenView.findViewById(R.id.lockscreen_background_weather);
        viewPager = lockScreenView.findViewById(R.id.view_pager);
        pagerAdapter = new LocationPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        ivBackgroundBlurred = lockScreenView.findViewById(R.id.iv_background_blurred);
        ivBackgroundBlurred.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));

        // 0.5 is the starting blur alpha. The scroll listener later moves it between 0.5 and 1.
        setBlurAlpha(0.5f);
    }

    /**
     * Serves a single page (pageCount is 1). Building position 0 inflates the weather page and,
     * through initViews, points the activity's view fields at that page.
     */
    class LocationPagerAdapter extends PagerAdapter {

        private static final int CONTENT_HEIGHT = 280;
        private static final int SMALL_CONTENT_HEIGHT = 132;

        private Context context;
        private LayoutInflater inflater;

        private SwipeRefreshLayout weatherRefreshLayout;
        private SwipeRefreshLayout secondaryRefreshLayout;

        public LocationPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Position 0 is built as the weather page with its clock bound. The view is tagged and
         * stored in pageViews under the same key, for example "PREFIX_LOCATION0".
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = null;
            if (position == 0) { //Weather detail screen
                // Inflate a new layout from our resources
                layout = inflateWeatherPage(container);
                bindTimeAndDate((ViewGroup) layout, position);
            }
            layout.setTag("PREFIX_LOCATION" + position);


            pageViews.put("PREFIX_LOCATION" + position, (ViewGroup) layout);

            // Add the newly created View to the ViewPager
            container.addView(layout);

            // Return the View
            return layout;
        }

        /**
         * Assigns the activity-level fields that the weather callbacks write to, so it must run
         * before those callbacks update views.
         */
        private void initViews(View view) {
            Log.d(TAG, "initViews====");
            tvHeaderTemp = view.findViewById(R.id.tv_header_temp);
            tvHeaderUnitTemp = view.findViewById(R.id.tv_header_unittemp);
            tvHeaderHighLowTemp = view.findViewById(R.id.tv_header_highlowtemp);
            // Selection is what lets a marquee ellipsize, if the layout sets one, scroll long
            // text. The same applies to the wind and location views below.
            tvHeaderHighLowTemp.setSelected(true);

            ivHeaderIcon = view.findViewById(R.id.iv_header_icon);
            ivFooterIcon = view.findViewById(R.id.iv_footer_icon);
            tvHeaderStatus = view.findViewById(R.id.tv_header_status);
            tvHeaderTime = view.findViewById(R.id.tv_header_time);

            setupScrollListener(view, true);

            tvMoreHourly = view.findViewById(R.id.tv_more_hourly);
            tvMoreHourly.setVisibility(View.GONE);
            tvMoreDaily = view.findViewById(R.id.tv_more_daily);
            tvMoreDaily.setVisibility(View.GONE);

            initChartViews(view);
            tvWind = view.findViewById(R.id.tv_wind);
            tvWind.setSelected(true);

            lnWeatherFooterExt = view.findViewById(R.id.ln_weather_footer_ext);
            // Each row is keyed in infoViews by its label resource id. updateCurrentWeather fills
            // rows by those same ids, and the call order here sets the display order.
            addInfoRow(lnWeatherFooterExt, R.drawable.ic_humidity, R.string.humidity, "");
            addInfoRow(lnWeatherFooterExt, R.drawable.ic_precipitation, R.string.precipitation, "");
            addInfoRow(lnWeatherFooterExt, R.drawable.ic_visibility, R.string.dewpoint, "");
            addInfoRow(lnWeatherFooterExt, R.drawable.ic_temper, R.string.pressure, "");
            addInfoRow(lnWeatherFooterExt, R.drawable.ic_visibility, R.string.visibility, "");

            admobHolder = view.findViewById(R.id.admob_holder);
            admobHolderSmall = view.findViewById(R.id.admob_holder_small);

            // Pull-to-refresh restarts the service for the first saved location, and
            // onWeatherLoaded stops the spinner through hideRefreshing. With no saved locations
            // the spinner is stopped at once.
            refreshLayout = view.findViewById(R.id.container);
            refreshLayout.setColorSchemeResources(R.color.blue,
                    R.color.green,
                    R.color.orange,
                    R.color.purple);
            refreshLayout
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            List list = WeatherUtils.loadLocations();
                            Logger.debug(TAG, "ItemWeatherLocation size=" + list.size());
                            if (list.size() > 0) {
                                startWeatherService((ItemWeatherLocation) list.get(0), false);
                            }  else {
                                WeatherUtils.stopRefreshing(refreshLayout);
                            }
                        }
                    });

            tvLocationName = view.findViewById(R.id.tv_name_location);
            tvLocationName.setVisibility(View.VISIBLE);
            tvLocationName.setSelected(true);

        }

        private View inflateWeatherPage(ViewGroup container) {
            // attachToRoot is false because instantiateItem adds the view to the container itself.
            View layout = inflater.inflate(R.layout.w_content_weather, container, false);
            initViews(layout);

            return layout;
        }

        private void loadAdPage(ViewGroup viewRoot, int layoutResId, String name) {
            // Uses the same time-parity choice as loadAd, always with the large style and the
            // adapter's context. For example, a millisecond count ending in 4 gives parity 0, so
            // the third argument is true and the fourth false.
            long current = System.currentTimeMillis();
            long parity = current % 2;
            try {
                boolean loadAppInstall = false;
                if (parity == 0)
                    loadAppInstall = true;
                NativeAdLoader.loadAds(context, (FrameLayout) viewRoot, loadAppInstall, loadAppInstall != true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private SwipeRefreshLayout setupRefresh(View view, SwipeRefreshLayout refreshLayout) {
            // Configures the page's swipe layout the same way initViews configures refreshLayout
            // and returns that layout. The spinner stops immediately when there are no saved
            // locations.
            final SwipeRefreshLayout swipeLayout = view.findViewById(R.id.container);
            swipeLayout.setColorSchemeResources(R.color.blue,
                    R.color.green,
                    R.color.orange,
                    R.color.purple);
            swipeLayout
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            List list = WeatherUtils.loadLocations();
                            Logger.debug(TAG, "ItemWeatherLocation size=" + list.size());
                            if (list.size() > 0) {
                                startWeatherService((ItemWeatherLocation) list.get(0), false);
                            }  else {
                                WeatherUtils.stopRefreshing(swipeLayout);
                            }
                        }
                    });

            return swipeLayout;
        }

        private void initEditPage(View v) {
        }

        private View inflateEditPage(ViewGroup container) {
            // Inflated detached, like the weather page, so the caller decides where it is
            // attached.
            View layout = inflater.inflate(R.layout.activity_w_edit_location, container, false);
            initEditPage(layout);
            return layout;
        }

        @Override
        public int getCount() {
            // The pager shows exactly pageCount pages, which is 1 here.
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so a page matches
            // only its own view.
            return view.equals((View) object);
        }

        private int pageCount = 1;

    }

    

    private void setBlurAlpha(float alpha) {
        ivBackgroundBlurred.setAlpha(alpha);
    }

    private void setupScrollListener(View view, boolean isParent) {
        // Only the parent page gets the blur listener. Calls with isParent false do nothing.
        if (!isParent)
            return;

        final ScrollView scrollView = view.findViewById(R.id.nested_scroll_view);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The blur follows vertical scroll. For example, a 1920px screen and a 168px
                // action bar give an offset of 960 - 168 = 792. A y of 200 gives 0.25, raised to
                // the 0.5 floor; a y of 600 gives about 0.76; a y of 792 or more gives 1, set only
                // when alpha is not already 1. At y 0 nothing changes, so the last alpha stays.
                int y = scrollView.getScrollY();
                int x = scrollView.getScrollX();

                if (y != 0) { //If scroll down or scroll up
                    float alpha;

                    int startOffset = getHalfScreenOffset();
                    Logger.debugValues("onScrollChange2", startOffset, y, y * 1.0f / startOffset);

                    if (y >= startOffset && Float.compare(ivBackgroundBlurred.getAlpha(), 1f) != 0) {
                        alpha = 1;
                        setBlurAlpha(alpha);
                    } else if (y < startOffset) {
                        alpha = y * 1.0f / startOffset;
                        if (Float.compare(alpha, 0.5f) < 0) {
                            alpha = 0.5f;
                        }
                        setBlurAlpha(alpha);
                    }

                }

            }
        });
    }


    /**
     * @param parent the parent view group
     * @param labelResId string resource id of the label of the row to add
     * @param defValue initial value of the row to add
     */
    private void addInfoRow(LinearLayout parent, int idIcon, int labelResId, String defValue) {
        // Adding a second row with the same label id would replace the earlier map entry, leaving
        // that earlier row unreachable by updateInfoRow.
        final Context c = parent.getContext();
        View layoutExt = View.inflate(c, R.layout.information_ext_1, null);
        final TextView label = layoutExt.findViewById(R.id.tv_information_ext_label);
        label.setText(c.getString(labelResId));
        final TextView value = layoutExt.findViewById(R.id.tv_information_ext_value);
        value.setText(defValue);

        infoViews.put(labelResId, layoutExt);
        parent.addView(layoutExt);
    }

    private void updateInfoRow(int labelResId, String value) {
        // A row for labelResId must already have been added by addInfoRow, because the value view
        // is found through the stored row.
        View layout = infoViews.get(labelResId);
        TextView tv = layout.findViewById(R.id.tv_information_ext_value);
        tv.setText(value);
    }

    private HashMap<Integer, View> infoViews = new HashMap<>();

    /**
     * The listener stays registered until the caller removes it from the same observer.
     */
    public void addLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(listener);
    }



    private int getHalfScreenOffset() {
        // Index 1 of the screen size is used as the height. Half of it, minus the action bar
        // height, is the scroll distance at which the blur reaches full alpha.
        return (int) (WeatherUtils.getScreenSize(this)[1] / 2.0f
                - WeatherUtils.getActionBarHeight(this));
    }

    private void bindTimeAndDate(ViewGroup rootView, int index) {
        // Both branches look up the same view ids inside the given root. Index 0 fills the primary
        // pair and any other index fills the secondary pair.
        if (index == 0) {
            tvTime = rootView.findViewById(R.id.tv_time);
            tvDate = rootView.findViewById(R.id.tv_date);
            tvDate.setSelected(true);
            updateTimeAndDate(tvDate, tvTime);
        } else {
            tvTimeSecondary = rootView.findViewById(R.id.tv_time);
            tvDateSecondary = rootView.findViewById(R.id.tv_date);
            tvDateSecondary.setSelected(true);
            updateTimeAndDate(tvDateSecondary, tvTimeSecondary);
        }

    }


    private void updateTimeAndDate(TextView tvDate, TextView tvTime) {
        String timeNow = WeatherUtils2.currentTime();
        String dateNow = WeatherUtils2.currentDate();
        Logger.debug(TAG, "timeNow=" + timeNow);
        Logger.debug(TAG, "dateNow=" + dateNow);

        // In 24-hour mode "14:05" splits into two parts and shows as "14 : 05". A time with any
        // other number of parts leaves the text unchanged. In 12-hour mode WeatherUtils.to12Hour
        // formats it.
        if (!WeatherUtils.Settings.use24HourFormat)
            tvTime.setText(WeatherUtils.to12Hour(timeNow));
        else  {
            String[] parts = timeNow.split(":");
            if (parts.length == 2)
                tvTime.setText(parts[0] + " : " + parts[1]);
        }
        tvDate.setText(dateNow);
    }
    // To dismiss the lockscreen
    public boolean dismissLockScreen() {
        // Returns true only when it actually removed the overlay. Because lockScreenView and
        // windowManager are nulled, a later call returns false and skips the receiver
        // unregistration, which Android would reject if repeated. Exceptions are logged and give
        // false.
        try {
            if (null != ivLockScreenBackground)
                ivLockScreenBackground.setImageBitmap(null);
            if (windowManager != null && lockScreenView != null) {
                windowManager.removeView(lockScreenView);
                lockScreenView = null;
                windowManager = null;
                unregisterPhoneStateListener();
                unregisterReceiver(timeTickReceiver);
                ServiceRegistry.getInstance().unregister(WLockScreenActivity1.class.getSimpleName());
                // When called from onDestroy the activity is already finishing, so finish is not
                // called again.
                if (!this.isFinishing())
                    finish();
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;


    }

    @Override
    public void onLocationChanged(ItemWeatherLocation loc) {
        if (null != tvLocationName) {
            // Shows the name of the location the service reports.
            tvLocationName.setText(loc.getName());
        }
    }
    private void registerPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);
        // From here call-state changes reach CallStateListener until unregisterPhoneStateListener
        // switches them off with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);
        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }


    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // A ringing call removes the overlay and finishes the activity. Off-hook and idle are
            // only logged.
            switch(state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "callstate 2");
                    dismissLockScreen();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "callstate 111");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "callstate 3");
                    break;
            }
        }
    }

    public void loadAd(ViewGroup viewPage, boolean isLarge) {
        // The ad style is picked from the parity of the current time
        long current = System.currentTimeMillis();
        long parity = current % 2;

        // The third and fourth flags passed to loadAds are always opposite: an even millisecond
        // count sends true then false, and an odd count sends false then true.
        try {
            boolean loadAppInstall = false;
            if (parity == 0)
                loadAppInstall = true;

            NativeAdLoader.loadAds(this, (FrameLayout) viewPage, loadAppInstall, loadAppInstall != true, isLarge);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void showDailyForecast(List<HashMap<String, String>> items, int index) {
        // Like the other show callbacks, this posts the work to the main-thread handler, so the
        // view updates run on the thread that owns the views.
        handler.post(new Runnable() {
            public void run() {
                handleDailyData(items);
            }
        });
    }

    private void handleDailyData(List<HashMap<String, String>> items) {
        updateDailyChart(items);
    }

    @Override
    public void showTodayForecast(HashMap<String, String> itemsDaySummary, int index) {
        handler.post(new Runnable() {
            public void run() {
                updateDaySummary(itemsDaySummary);
            }
        });
    }

    @Override
    public void showHourlyForecast(List<HashMap<String, String>> items, int index) {
        handler.post(new Runnable() {
            public void run() {
                handleHourlyData(items);
            }
        });
    }

    @Override
    public void showCurrentConditions(HashMap<String, String> currentWeather, int index) {
        handler.post(new Runnable() {
            public void run() {
                updateCurrentWeather(currentWeather);
            }
        });
    }

    private void updateCurrentWeather(HashMap<String, String> currentWeather) {
        // Unit settings choose the source keys. For example, with kilometres on, precipitation
        // shows precip_today_metric plus " mm", and pressure and visibility use millibars and km.
        // Celsius picks dewpoint_c. The three header views are paired with the keys tv_temp,
        // tv_wind and tv_weather_status by array position.
        HashMap<String, TextView> views = new HashMap<>();
        updateInfoRow(R.string.humidity, currentWeather.get("relative_humidity"));
        updateInfoRow(R.string.precipitation, (Settings.useKilometers ? currentWeather.get("precip_today_metric") + " mm":  currentWeather.get("precip_today_in") + " in"));
        updateInfoRow(R.string.dewpoint, (Settings.useCelsius ? currentWeather.get("dewpoint_c")  : currentWeather.get("dewpoint_f")) + "\u00b0");
        updateInfoRow(R.string.pressure, (Settings.useKilometers ? currentWeather.get("pressure_mb") + " mbar":  currentWeather.get("pressure_in") + " in"));
        updateInfoRow(R.string.visibility, (Settings.useKilometers ? currentWeather.get("visibility_km") + " km":  currentWeather.get("visibility_mi") + " mi"));
        TextView[] tvs = {tvHeaderTemp, tvWind, tvHeaderStatus};
        String[] texts = new String[]{"tv_temp", "tv_wind", "tv_weather_status"};
        views.putAll(WeatherViewBinder.mapViews(views, texts, tvs));

        WeatherViewBinder.updateViews(views, currentWeather);

        WeatherUtils.setTemperatureUnitLabel(tvHeaderUnitTemp);
        backgroundIconUrl = currentWeather.get("icon_url");

        // Stored under page key 0 so that updateBackgroundIcon, called from onWeatherLoaded, can
        // pick the matching background.
        Constants.ICON_URL_BY_PAGE.put(currentIndex, currentWeather.get("icon_url"));
        Logger.debug("bgIconUrl2=" + backgroundIconUrl);
        WeatherUtils.loadIcon(this, ivHeaderIcon, currentWeather.get("icon_url"));
        WeatherUtils.loadIcon(this, ivFooterIcon, currentWeather.get("icon_url"));
    }

    @Override
    public void showSunTimes(HashMap<String, String> sunTimes, int index) {
        handler.post(new Runnable() {
            public void run() {
                updateSunTimes(sunTimes);
            }
        });
    }

    private void updateSunTimes(HashMap<String, String> sunTimes) {
        // Joins hour and minute, so "6" and "30" give "6:30", and converts it with to12Hour when
        // 24-hour format is off. Sunset is built the same way.
        String hour = sunTimes.get("sunrise_hour");
        String min = sunTimes.get("sunrise_minute");
        String sunrise = hour + ":" + min;
        if (!Settings.use24HourFormat)
            sunrise = WeatherUtils.to12Hour(sunrise);

        hour = sunTimes.get("sunset_hour");
        min = sunTimes.get("sunset_minute");
        String sunset = hour + ":" + min;
        if (!Settings.use24HourFormat)
            sunset = WeatherUtils.to12Hour(sunset);
    }

    private void updateDaySummary(HashMap<String, String> data) {
        // With Celsius, a high of 25 and a low of 14 become the high label, " 25°", five spaces,
        // the low label and " 14°".
        String hi = Settings.useCelsius ? data.get("high_celsius") : data.get("high_fahrenheit");
        hi += "" + "\u00b0";

        String low = Settings.useCelsius ? data.get("low_celsius") : data.get("low_fahrenheit");
        low += "" + "\u00b0";

        String hiLow = "";
        hiLow = getString(R.string.high) + " " + hi;
        hiLow += "     " + getString(R.string.low) + " " + low;
        tvHeaderHighLowTemp.setText(hiLow);

        ///Time
        String[] dateAndTime = WeatherUtils2.getDateAndTimeInZone(data.get("tz_long"));
        String timeNow = "";
        if (!Settings.use24HourFormat)
            timeNow =  WeatherUtils.to12Hour(dateAndTime[1]);
        else  {
            String[] parts = dateAndTime[1].split(":");
            if (parts.length == 2)
                timeNow = parts[0] + " : " + parts[1];
        }
        String dateNow = dateAndTime[0];

        tvHeaderTime.setText(dateNow + " " + timeNow);
    }

    private void handleHourlyData(List<HashMap<String, String>> items) {
        updateHourlyChart(items);
    }

    private void updateHourlyChart(List<HashMap<String, String>> items) {

        ArrayList<ChartItem> list = new ArrayList<>();
        list.clear();

        // Each hour becomes a chart point at x index i, with its time label and icon. Each
        // temperature must parse as an integer.
        for (int i = 0; i < items.size(); i++) {

            HashMap<String, String> item = items.get(i);
            String time = item.get("hour") + ":" + item.get("min");
            String temp = Settings.useCelsius ? item.get("temp_metric") : item.get("temp_english");

            int vTemp = Integer.parseInt(temp);
            list.add(new ChartItem(i, vTemp, Settings.use24HourFormat ? time : WeatherUtils.to12Hour(time), item.get("icon_url")));
        }


        // The chart is sized to the screen width, index 0 of the screen size.
        hourlyChart.setData(list, WeatherUtils.getScreenSize(this)[0]);

        // The list is refilled in place because the hourly adapter holds this same instance. The
        // adapter is refreshed in onDrawn, after the chart has drawn.
        hourlyItems.clear();
        Logger.debug("SIZE HOURLY=" + items.size());
        hourlyItems.addAll(WeatherViewBinder.buildHourlyItems(items));

    }

    @Override
    public void onWeatherLoaded(int tabIndex) {
        // Stops the pull-to-refresh spinner, fills both ad holders, then sets the background from
        // the stored icon URL.
        hideRefreshing();

        loadAd(admobHolder, true);
        loadAd(admobHolderSmall, false);

        try {
            updateBackgroundIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideRefreshing() {
        // Changes the spinner only while it is showing.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void updateDailyChart(List<HashMap<String, String>> items) {
        HashMap<String, String> item;
        ArrayList<ChartColumn> list = new ArrayList<>();
        int high = 0, low = 0;
        list.clear();
        // Builds one column per day from low to high in the chosen unit, labelled with
        // weekday_short and its icon.
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);

            String highText = Settings.useCelsius ? item.get("high_celsius") : item.get("high_fahrenheit");
            low = WeatherUtils.parseIntOrDefault(Settings.useCelsius ? item.get("low_celsius") : item.get("low_fahrenheit"));
            high = WeatherUtils.parseIntOrDefault(highText);

            // -999 marks a value that could not be parsed
            if (low == WeatherUtils.INVALID_INT) {
                // Both values invalid gives a flat 0..0 column. If only one is invalid it copies
                // the other, so an invalid low with a high of 20 gives a 20..20 column.
                if (high == WeatherUtils.INVALID_INT) {
                    low = 0;
                    high = 0;
                } else {
                    low = high;
                }
            } else if (high == WeatherUtils.INVALID_INT) {
                high = low;
            }

            list.add(new ChartColumn(i, low, high, item.get("weekday_short"), item.get("icon_url")));
        }

        dailyChart.setData(list, WeatherUtils.getScreenSize(this)[0]);
        // Refilled in place for the same reason as hourlyItems. The daily adapter is refreshed in
        // onDrawFinished.
        dailyItems.clear();
        Logger.debug("SIZE DAILY=" + items.size());
        dailyItems.addAll(WeatherViewBinder.buildDailyItems(items));
    }

    /**
     * Null until initChartViews creates them and hands these same instances to the icon adapters.
     * Later updates change their contents rather than replacing them.
     */
    private List<ForecastSummary> hourlyItems = null;
    private List<ForecastDay> dailyItems = null;

    private void initChartViews(View view) {
        // The activity is the draw listener for both charts, so it can pass their measured layout
        // to the icon rows once drawing ends.
        hourlyChart = view.findViewById(R.id.hourly_chart);
        hourlyChart.setDrawListener(this);

        dailyChart = view.findViewById(R.id.daily_chart);
        dailyChart.setDrawListener(this);

        //For forecast items
        rvIconHourly = view.findViewById(R.id.rv_icon_hourly);
        hourlyItems = new ArrayList<>();
        hourlyIconAdapter = new HourlyAdapter(this, hourlyItems);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so the icons run in a row under each
        // chart.
        setupRecyclerView(this, rvIconHourly, hourlyIconAdapter, 0);

        rvIconDaily = view.findViewById(R.id.rv_icon_daily);
        dailyItems = new ArrayList<>();
        dailyIconAdapter = new DailyChartAdapter(this, dailyItems);
        setupRecyclerView(this, rvIconDaily, dailyIconAdapter, 0);
    }

    private void setupRecyclerView(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter, int orientation) {
        recyclerView.setLayoutManager(new LinearLayoutManager(
                context, orientation, false));
        recyclerView.setAdapter(adapter);
        // With nested scrolling off, the icon lists do not take part in the enclosing scroll
        // view's scrolling.
        recyclerView.setNestedScrollingEnabled(false);
    }

    public void updateBackgroundIcon() {
        Logger.debug("curPage=0_mIdx=" + currentIndex);
        // Reads page key 0, takes the file name from the icon URL and maps it to a background
        // drawable resource.
        String url = Constants.ICON_URL_BY_PAGE.get(0);
        String fileName = WeatherUtils.getFileName(url);
        int backgroundRes = WeatherUtils.getWeatherBackgroundRes(fileName);

        WeatherUtils.setImageSafely(ivLockScreenBackground, backgroundRes);
    }


    @Override
    protected void onDestroy() {
        // Releases the background image, and, when finished with no swipe or call having
        // dismissed it, the overlay with its receiver and listeners.
        WeatherUtils.setImageSafely(ivLockScreenBackground, -1);
        // When the activity is destroyed without finishing, the overlay and registrations stay in
        // place.
        if (isFinishing()) {
            dismissLockScreen();
        }
        super.onDestroy();
    }

    @Override
    public void onDrawn() {
        Logger.debug(TAG, "onHourlyChartDrawnFinished aaaa123");

        // Passes the hourly chart's column spacing, view height and icon coordinates to its
        // adapter, so the icon row lines up with the drawn points, then rebinds the row.
        hourlyIconAdapter.setWidth(hourlyChart.getDistance2Cols());
        hourlyIconAdapter.setHeight(hourlyChart.getHeightView());
        hourlyIconAdapter.setPoints(hourlyChart.getListIconCoords());
        hourlyIconAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDrawFinished() {
        Logger.debug(TAG, "onDailyChartDrawnFinished 456");
        // Does the same for the daily chart and its icon row once the daily chart has finished
        // drawing.
        dailyIconAdapter.setWidth(dailyChart.getDistance2Cols());
        dailyIconAdapter.setHeight(dailyChart.getHeightView());
        dailyIconAdapter.setPoints(dailyChart.getListIconCoords());
        dailyIconAdapter.notifyDataSetChanged();
    }
}
