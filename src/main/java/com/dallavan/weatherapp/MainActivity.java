/*
 * Drives the main weather screen: it hosts a WeatherPagerFragment inside a navigation drawer,
 * starts and binds WeatherService, and wires drawer items, unit toggles and switches to
 * PrefsManager keys. Weather loads go through the bound service: onServiceConnected, the
 * connectivity receiver and requestLocation each ask it to load tab 0. requestLocation and
 * onResume also send location-update intents through startService. onCreate must run first,
 * because pagerFragment, drawerLayout and adManager are only set there. The stored
 * EXTRA_APP_KILLED flag is written false in onCreate and true in onDestroy.
 */
package com.dallavan.weatherapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ads.helper.FullScreenAdLoader;
import com.crs.dialog.CrsDialogFragment;
import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.core.AdsUtils;
import com.dallavan.weatherapp.core.AnimationHelper;
import com.dallavan.weatherapp.core.LanguageLoader;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.NotificationPermission;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.fragments.WeatherDetailsFragment;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.radar.RadarActivity;
import com.dallavan.weatherapp.services.WeatherService;
import com.tplay.local.weatherpro.R;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Configures the android-rate library so its conditions are met from the first launch: zero
     * install days and one launch. There is no "later" button. monitor() records this launch. The
     * dialog itself is only requested from showExitDialog, and the given listener receives
     * whichever button is pressed.
     */
    public static void setupRateDialog(Activity activity, OnClickButtonListener listener) {
        AppRate.with(activity)
                .setInstallDays(0)
                .setLaunchTimes(1)
                .setRemindInterval(99)
                .setShowLaterButton(false)
                .setOnClickButtonListener(listener).monitor();
    }

    /**
     * Set in setupViews; closeDrawer, openDrawer and onBackPressed still check it for null before
     * use.
     */
    private DrawerLayout drawerLayout;

    /**
     * Looked up in setupViews and only handed out through getBlurredBackground; nothing in this
     * class draws into it.
     */
    private ImageView blurredBackground;


    private ImageView backgroundImage;
    /**
     * Created in setupViews and dereferenced without null checks by toggles, switches, back
     * handling and activity results, so those paths assume onCreate has run.
     */
    private WeatherPagerFragment pagerFragment;
    private WeatherService weatherService = null;
    /**
     * Loaded once in setupAds; every unit-toggle change calls show() on it.
     */
    private FullScreenAdLoader adManager = null;
    private OnClickButtonListener rateListener;
    /**
     * weatherService stays null from creation until the binding completes and after a disconnect;
     * its callers skip it then, and onServiceConnected loads tab 0 once it arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            weatherService = ((WeatherService.WeatherBinder) service).getService();
            weatherService.loadTab(0);
            Logger.debug("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.debug("onServiceDisconnected");
            weatherService = null;
        }
    };

    @Override
    protected void onDestroy() {
        // Paired with the false written in onCreate, this flag is true only after the activity has
        // been destroyed.
        PrefsManager.getInstance().putBoolean("EXTRA_APP_KILLED", true);

        // Unbinding and unregistering mirror the bind and register calls in onCreate;
        // unregisterReceiver throws if the receiver was never registered.
        unbindService(serviceConnection);

        unregisterNetworkReceiver();
        super.onDestroy();
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("onReceive NetworkChangeReceiver");
            if (WeatherUtils.isNetworkConnected(context)) {
                Toast.makeText(context, getString(R.string.network_connected), Toast.LENGTH_SHORT).show();
                // This can fire before the service binding completes; refreshWeather absorbs the
                // failure in that case.
                refreshWeather();
            } else {
                Toast.makeText(context, getString(R.string.network), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before setupViews. A broadcast arriving early therefore
        // reaches refreshWeather, which touches only weatherService and not the pager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupBackground();
        registerNetworkReceiver();

        CrsDialogFragment.init(getApplicationContext());


        PrefsManager.getInstance().putBoolean("EXTRA_APP_KILLED", false);
        setupStatusBarPadding();
        checkNetworkAndLocation();

        LanguageLoader.init(getApplicationContext());

        setupViews();
        setupAds();
        // Starting the service and then binding to it keeps it running after unbindService in
        // onDestroy. It runs until it is stopped. BIND_AUTO_CREATE creates it if it is not already
        // running.
        Intent svc = new Intent(this, WeatherService.class);
        svc.setAction("UNKNOWN");
        startService(svc);
        bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);


        // The callback finishes this activity when the rate dialog reports any button. android-rate
        // keeps it only weakly, so the field holds it.
        setupRateDialog(this, rateListener = new OnClickButtonListener() {
            @Override
            public void onClickButton(int which) {
                finish();
            }
        });
        WeatherUtils.scheduleDailyAlarm(getApplicationContext());

    }

    private void setupBackground() {
        ImageView drawerImg = findViewById(R.id.iv_background_nav);
        WeatherUtils.setImageSafely(drawerImg, R.drawable.nt_night_bg);
    }

    private void registerNetworkReceiver() {
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    /**
     * A translucent status bar on API 19 and above lets content draw under it. So the main content
     * and the drawer are both padded by a fixed 24dp instead of the measured bar height.
     */
    private void setupStatusBarPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout parentContent = findViewById(R.id.parent_content_weather);
            int statusBarHeight = WeatherUtils.dpToPx(this, 24);
            parentContent.setPadding(0, statusBarHeight, 0, 0);

            LinearLayout groupNav = findViewById(R.id.parent_navigationbar);
            groupNav.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * The ad is fetched here once; it is shown later by the toggle listeners.
     */
    private void setupAds() {
        adManager = FullScreenAdLoader.with(getApplicationContext())
                .setEnabled(true)
                .setAdUnitId(getString(R.string.full_admob))
                .setDebug(false);
        adManager.load();
    }

    private void setupViews() {
        backgroundImage = findViewById(R.id.img_bg_weather);
        blurredBackground = findViewById(R.id.iv_background_blurred);
        pagerFragment = new WeatherPagerFragment();
        WeatherUtils.replaceFragment(this, pagerFragment);
        drawerLayout = findViewById(R.id.drawer);
        setupNavigation();
    }

    private void setupNavigation() {
        ViewGroup navView = findViewById(R.id.navigation_view);
        navView.findViewById(R.id.nav_home).setOnClickListener(this);
        navView.findViewById(R.id.nav_location).setOnClickListener(this);
        navView.findViewById(R.id.nav_radar).setOnClickListener(this);
        setupLockScreenSwitch(navView);
        setupNotificationSwitch(navView);
        setupToggles(navView);
        navView.findViewById(R.id.nav_rate).setOnClickListener(this);
        navView.findViewById(R.id.nav_more_apps).setOnClickListener(this);
        navView.findViewById(R.id.nav_share).setOnClickListener(this);
    }

    private void setupToggles(ViewGroup navView) {
        // The views and keys arrays are matched by index, so the two orders must stay aligned. The
        // first toggle pairs with the temperature key, the second with distance, the third with
        // time format.
        ToggleButton[] toggles = {navView.findViewById(R.id.toggle_temperature),
                navView.findViewById(R.id.toggle_distance),
                navView.findViewById(R.id.toggle_time)};
        String[] keys = {"EXTRA_OPTION_TEMPERATURE",
                "EXTRA_OPTION_DISTANCE",
                "EXTRA_OPTION_TIME_FORMAT"};
        for (int i = 0; i < toggles.length; i++) {
            bindToggle(toggles[i], keys[i]);
        }
    }

    // A toggle shows checked when the stored option is off
    private void bindToggle(ToggleButton toggle, final String key) {
        // A key that was never stored counts as on. Example: a missing key gives isOn true, so the
        // toggle shows unchecked; checking it stores false. setChecked runs before the listener is
        // attached, so this initial sync writes nothing back.
        boolean isOn = PrefsManager.getInstance().getBoolean(key, true);
        WeatherUtils.setOption(key, isOn);
        toggle.setChecked(!isOn);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "6 onCheckedChanged=" + !isChecked);
                PrefsManager.getInstance().putBoolean(key, !isChecked);
                WeatherUtils.setOption(key, !isChecked);
                // Every change redraws the current page with the new unit setting and then shows
                // the preloaded full-screen ad.
                pagerFragment.refreshCurrentWeather();
                adManager.show();
            }
        });
    }

    private void setupNotificationSwitch(ViewGroup navView) {
        final Switch notificationSwitch = navView.findViewById(R.id.switch_notification);
        // Before anything is stored, the switch starts from whether the system currently allows
        // this app's notifications.
        boolean isOpen = PrefsManager.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", NotificationPermission.areNotificationsEnabled(this));
        notificationSwitch.setChecked(isOpen);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "2 onCheckedChanged=" + isChecked);
                // When system notifications are off, any change is reverted to unchecked and false
                // is stored, whatever the user chose.
                if (!NotificationPermission.areNotificationsEnabled(MainActivity.this)) {
                    notificationSwitch.setChecked(false);
                    PrefsManager.getInstance().putBoolean("EXTRA_OPTION_NOTIFICATION", false);
                    Toast.makeText(MainActivity.this, getString(R.string.require_enable_notification), Toast.LENGTH_SHORT).show();
                } else {
                    PrefsManager.getInstance().putBoolean("EXTRA_OPTION_NOTIFICATION", isChecked);
                    // Only the first location drives the notification; with an empty list nothing
                    // is updated. Until the service binding completes, the tab 0 load in
                    // onServiceConnected applies the stored option instead.
                    if (pagerFragment.getLocations().size() > 0 && weatherService != null) {
                        ItemWeatherLocation curItem = pagerFragment.getLocations().get(0);
                        Logger.debug(TAG, "curItem=" + curItem);
                        weatherService.loadLocationQuiet(curItem, 0);
                    }
                }
            }
        });
    }

    private void setupLockScreenSwitch(ViewGroup navView) {
        final Switch lockScreenSwitch = navView.findViewById(R.id.switch_lockscreen);
        // Defaults to on when never stored.
        boolean isOpen = PrefsManager.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
        Logger.debug(TAG, "checkLockScreen=" + isOpen);
        lockScreenSwitch.setChecked(isOpen);
        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "1 onCheckedChanged=" + isChecked);
                // Besides storing the value, each change starts a new ad load through a separate
                // loader, not through adManager.
                PrefsManager.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", isChecked);
                FullScreenAdLoader.with(getApplicationContext())
                        .setAdUnitId(getString(R.string.full_admob))
                        .setDebug(true)
                        .load();
            }
        });
    }


    private void closeDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        }
    }

    /**
     * Network is checked before location, so at most one dialog appears. The GPS dialog uses
     * request code 116, which onActivityResult answers by scrolling to the first page. The network
     * dialog uses 117, which has no result branch.
     */
    public void requestLocation() {
        if (WeatherUtils.isNetworkConnected(this)) {
            if (WeatherUtils.isLocationEnabled(this)) {
                Intent svc = new Intent(this, WeatherService.class);
                svc.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
                // Unlike onResume, this request names tab 0 explicitly.
                svc.putExtra("tab_index", 0);
                startService(svc);
                // Until the service connects, onServiceConnected loads tab 0 instead.
                if (weatherService != null) {
                    weatherService.loadTab(0);
                }
                // The pager jumps to the first page without animation, matching the tab the
                // service is asked to load.
                pagerFragment.scrollToFirst(false);
            } else {
                WeatherUtils.showGpsDialog(this, 116);
            }
        } else {
            WeatherUtils.showNetworkDialog(this, 117);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.main_container);
        Logger.debug(TAG, "curFrag=" + curFrag);
        // Back closes an open drawer first. Otherwise it leaves a WeatherDetailsFragment normally.
        // Any other screen goes to the rate or exit dialog instead.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!(curFrag instanceof WeatherDetailsFragment)) {
            showExitDialog();
        } else {
            super.onBackPressed();
            // Offer ad removal on about half of the returns
            if (System.currentTimeMillis() % 2 == 0) {
                AdsUtils.showRemoveAdsPromo(this, getString(R.string.remove_ads));
            }
        }
    }

    private void showExitDialog() {
        // The dialog is shown only when the rate dialog was not shown instead; otherwise back does
        // nothing on these screens.
        if (!AppRate.showRateDialogIfMeetsConditions(this)) {
            CrsDialogFragment dialog = new CrsDialogFragment()
                    .setOnExitListener(new CrsDialogFragment.OnExitListener() {
                        @Override
                        public void onExit() {
                            finish();
                        }
                    });
            // Not cancelable, so back or an outside tap cannot dismiss it; only its own controls
            // can, and onExit finishes the activity.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CrsDialogFragment");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("onActivityResult 555555555555555: 258_data=" + data);
        // Code 116 scrolls to the first page whatever the result code was. Code 258, from opening
        // WEditLocationActivity, is handled only with RESULT_OK.
        if (requestCode == 116) {
            pagerFragment.scrollToFirst(false);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 258) {
            Logger.debug("onActivityResult 6666666666");
            handleLocationResult(data);
        }
    }

    /**
     * Reloads tab 0. While weatherService is still null, the NullPointerException is printed and
     * swallowed, so a connectivity broadcast never crashes the activity.
     */
    private void refreshWeather() {
        try {
            weatherService.loadTab(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleLocationResult(Intent data) {
        // Minus one, the default when the extra is absent, means no page is selected and the pager
        // is left as it is.
        int index = data.getIntExtra("EXTRA_LOCATION_POS", -1);
        if (index != -1) {
            pagerFragment.scrollToPage(index);
        }
    }

    public ImageView getBackgroundImage() {
        return backgroundImage;
    }

    public ImageView getBlurredBackground() {
        return blurredBackground;
    }

    /**
     * Returns null until the binding completes and after a disconnect, so callers must check for
     * null.
     */
    public WeatherService getWeatherService() {
        return weatherService;
    }

    /**
     * Runs at startup. The network is checked first, so without it only the network dialog (117)
     * appears even if location is also off.
     */
    private void checkNetworkAndLocation() {
        if (!WeatherUtils.isNetworkConnected(this)) {
            WeatherUtils.showNetworkDialog(this, 117);
        } else if (!WeatherUtils.isLocationEnabled(this)) {
            WeatherUtils.showGpsDialog(this, 116);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground asks the service for a location update. Unlike
        // requestLocation, it neither names a tab nor loads one directly.
        Intent svc = new Intent(this, WeatherService.class);
        svc.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
        startService(svc);
    }

    @Override
    public void onClick(View v) {
        // Most drawer items play the slide-out animation and act only in its completion callback.
        // Radar opens at once and does nothing when the pager has no current location.
        switch (v.getId()) {
            case R.id.nav_home:
                animateNavigation(R.id.nav_home, new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onComplete() {
                        pagerFragment.scrollToFirst(true);
                        closeDrawer();
                    }
                });
                break;
            case R.id.nav_location:
                animateNavigation(R.id.nav_location, new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onComplete() {
                        // The drawer closes before WEditLocationActivity starts; its result
                        // returns under request code 258.
                        closeDrawer();
                        Intent intent = new Intent(MainActivity.this, WEditLocationActivity.class);
                        startActivityForResult(intent, 258);
                    }
                });
                break;

            case R.id.nav_radar:
                ItemWeatherLocation curItem = pagerFragment.getCurrentLocation();
                Logger.debug(TAG, "cur Item 111=" + curItem);
                if (curItem != null) {
                    Intent radar = new Intent(this, RadarActivity.class);
                    radar.putExtra("EXTRA_CURRENT_ITEM_LOCATION_RADAR", curItem);
                    startActivity(radar);
                } else {
                    Logger.debug(TAG, "Location is null caused to not show radar weather.");
                }
                break;

            case R.id.nav_rate:
                animateNavigation(R.id.nav_rate, new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onComplete() {
                        WeatherUtils.rateApp(MainActivity.this);
                        closeDrawer();
                    }
                });
                break;

            case R.id.nav_more_apps:
                animateNavigation(R.id.nav_more_apps, new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onComplete() {
                        WeatherUtils.showCrsDialog(MainActivity.this);
                        closeDrawer();
                    }
                });
                break;

            case R.id.nav_share:
                animateNavigation(R.id.nav_share, new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onComplete() {
                        WeatherUtils.shareApp(MainActivity.this);
                        closeDrawer();
                    }
                });
                break;
        }
    }

    private void animateNavigation(int id, AnimationHelper.AnimationCallback callback) {
        // The item must be a ViewGroup whose first child is an ImageView and second child a
        // TextView; any other layout fails with a ClassCastException. The two views slide out in
        // opposite directions before the callback runs.
        ViewGroup nav = findViewById(id);
        ImageView navImg = (ImageView) nav.getChildAt(0);
        TextView navText = (TextView) nav.getChildAt(1);
        AnimationHelper.startAnimations(this, new View[]{navImg, navText},
                new int[]{R.anim.slide_out_left, R.anim.slide_out_right}, callback);
    }

    /**
     * Opens the drawer only when it exists and is not already open; it is public, so it can be
     * called from outside this class.
     */
    public void openDrawer() {
        if (drawerLayout != null) {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    /**
     * Delegates to the pager, so it is valid only after setupViews has created pagerFragment.
     */
    public int getCurrentLocationIndex() {
        return pagerFragment.getCurrentPosition();
    }
}
