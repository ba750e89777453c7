/*
 * Main weather screen: a ViewPager with one weather page per location, where entry 0 follows the
 * location reported to onLocationChanged and later entries come from saved locations.
 * onViewCreated loads ads, shows a loading dialog and registers this fragment with CallbackHolder,
 * CallbackRegistry and ServiceRegistry; onDestroyView undoes each of these registrations. The
 * first location report dismisses the dialog and seeds the list with the current location plus the
 * saved ones; later reports overwrite entry 0 in place. addLocation, updateLocation and
 * removeLocations edit weatherLocations, persist it and call refreshPages to resync the pages.
 * Header buttons play an animation first and then open the drawer, request a location or show an
 * interstitial.
 */
package com.dallavan.weatherapp.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.helper.BannerAdLoader;
import com.ads.helper.FullScreenAdLoader;
import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.adapter.WeatherPagerAdapter;
import com.dallavan.weatherapp.callbacks.CallbackHolder;
import com.dallavan.weatherapp.callbacks.CallbackRegistry;
import com.dallavan.weatherapp.callbacks.WeatherLocationCallback;
import com.dallavan.weatherapp.core.AnimationHelper;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.google.android.gms.ads.AdSize;
import com.tplay.local.weatherpro.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WeatherPagerFragment extends BaseFragment implements View.OnClickListener,
        CallbackRegistry.LoadFailureListener, WeatherLocationCallback, WeatherService.LocationCallback {
    private static final boolean ENABLE_LOGS = true;
    private CoordinatorLayout coordinatorLayout;
    private ArrayList<ItemWeatherLocation> pageLocations = new ArrayList<>();
    private static final String TAG = WeatherPagerFragment.class.getSimpleName();

    private WeatherPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator = null;
    /**
     * The list instance handed to the pager adapter in setupViews. Every edit to it here is
     * followed by notifyDataSetChanged, directly or through refreshPages.
     */
    private List<ItemWeatherLocation> weatherLocations = null;
    private ProgressDialog progressDialog = null;
    private ViewPager viewPager;
    private FullScreenAdLoader interstitialAd = null;

    private ImageView navButton;
    private ImageView gpsButton;
    private TextView titleLocation;
    private ImageView adsGiftButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initInterstitialAd();
        // Besides showing the dialog, this registers the fragment for load failures. The dialog is
        // dismissed on the first location report or on a location failure.
        showLoadingDialog();

        CallbackHolder.getInstance().setCallback(this);

        setupViews();

        BannerAdLoader.with(activity, (ViewGroup) getView().findViewById(R.id.admob_banner)).setAdSize(AdSize.SMART_BANNER)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();

        ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();

        // Registered under the class's simple name; onDestroyView unregisters with the same key.
        serviceRegistry.register(this, WeatherPagerFragment.class.getSimpleName());
    }

    private void showLoadingDialog() {
        CallbackRegistry.getInstance().register(this);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();
    }

    private void bindHeaderViews() {
        navButton = (ImageView) getView().findViewById(R.id.iv_nav);
        navButton.setOnClickListener(this);

        gpsButton = (ImageView) getView().findViewById(R.id.iv_gps);
        gpsButton.setOnClickListener(this);

        titleLocation = (TextView) getView().findViewById(R.id.title_location);
        // A TextView must be selected for a marquee to scroll, if the layout enables one for long
        // location names.
        titleLocation.setSelected(true);
    }

    private void setupViews() {
        bindHeaderViews();
        coordinatorLayout = (CoordinatorLayout) getView().findViewById(R.id.coordinatorLayout);
        // Starts empty; the first onLocationChanged call fills it.
        weatherLocations = new ArrayList<>();

        viewPager = (ViewPager) getView().findViewById(R.id.view_pager);
        pagerAdapter = new WeatherPagerAdapter(activity.getSupportFragmentManager(), weatherLocations);
        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (CirclePageIndicator) getView().findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(viewPager);

        adsGiftButton = (ImageView) getView().findViewById(R.id.iv_ads_gift);
        adsGiftButton.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // getPageAt returns null for a page whose fragment is not created yet. Its title
                // comes from the list; once created, the page loads itself and sets the background.
                WeatherFragment weatherInfoFragment = getPageAt(position);

                Logger.debug(TAG, "weatherInfoFragment at " + position + "=" + weatherInfoFragment);

                // The title comes from the list, so it updates even when the page fragment does
                // not exist yet.
                setTitleLocation(weatherLocations.get(position).getName());
                if (weatherInfoFragment == null) {
                    return;
                }
                setBackgroundWeather(weatherInfoFragment.iconUrl);
                animateBackground(weatherInfoFragment.iconUrl);

                Logger.debug(TAG, "pos =" + position);
                Logger.debug(TAG, "weatherInfoFragment.bgIconUrl =" + weatherInfoFragment.iconUrl);

                getPageAt(position).refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setBackgroundWeather(String imgUrl) {
        Logger.debug(TAG, "setBackgroundWeather=" + imgUrl);

        // A null or empty URL leaves the current background unchanged.
        if (imgUrl == null || imgUrl.isEmpty()) return;

        String fileName = WeatherUtils.getFileName(imgUrl);

        int resId = WeatherUtils.getWeatherBackgroundRes(fileName);

        ImageView ivBackground = ((MainActivity) activity).getBackgroundImage();

        WeatherUtils.setImageSafely(ivBackground, resId);
    }

    /**
     * Starts at index 1 because saved entry 0 is the previous current location, which the caller
     * has just replaced. For example, saved [Old, B, C] after a new fix X gives [X, B, C].
     */
    private void addSavedLocations() {
        ItemWeatherLocation[] savedLocations = loadSavedLocations();

        if (savedLocations != null && savedLocations.length > 0) {
            for (int i = 1; i < savedLocations.length; i++) {
                weatherLocations.add(savedLocations[i]);
            }
        }
    }

    /**
     * Shows the spinner on the visible page; the catch covers a page that is not created yet.
     * Every created page is then refreshed, not only the visible one.
     */
    public void refreshCurrentWeather() {
        try {
            getPageAt(viewPager.getCurrentItem()).getRefreshLayout().setRefreshing(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < weatherLocations.size(); i++) {
            if (getPageAt(i) != null) {
                getPageAt(i).refresh();
            }
        }
    }

    /**
     * Encodes the location as "name_lat_lon#", for example "Home_10.5_20.25#", and writes it under
     * a single preference key.
     */
    private void saveLocation(ItemWeatherLocation weatherLocation) {
        Logger.debug(TAG, "addItemWeatherLocation: " + weatherLocation);

        if (weatherLocation != null) {
            pageLocations.add(weatherLocation);

            String encodedLocation = weatherLocation.getName() + "_"
                    + weatherLocation.getLatitude() + "_"
                    + weatherLocation.getLongitude() + "#";

            PrefsManager.getInstance().putString("EXTRA_WEATHER_LOCATION", encodedLocation);
        }
    }

    public void scrollToPage(int position) {
        Log.i(TAG, "scrollPagerToPostionClicked: " + position);
        viewPager.setCurrentItem(position);
        // A page not created yet loads itself when it starts.
        WeatherFragment page = getPageAt(position);
        if (page != null) {
            page.refresh();
        }
    }

    private void saveLocationList(List<ItemWeatherLocation> weatherInfoList) {
        WeatherUtils.saveLocations(weatherInfoList);
    }

    /**
     * An empty saved list yields an empty array, so addSavedLocations adds nothing.
     */
    private ItemWeatherLocation[] loadSavedLocations() {
        List<ItemWeatherLocation> savedLocation = WeatherUtils.loadLocations();

        return savedLocation.toArray(new ItemWeatherLocation[savedLocation.size()]);
    }

    @Override
    public void addLocation(ItemWeatherLocation weatherLocation) {
        Logger.debug(TAG, "add location new=" + weatherLocation);
        weatherLocations.add(weatherLocation);

        refreshPages();

        saveLocationList(weatherLocations);
    }

    @Override
    public void updateLocation(int index, ItemWeatherLocation location) {
        Logger.debug(TAG, "insert location " + index + "=" + location);
        weatherLocations.add(index, location);

        refreshPages();

        saveLocationList(weatherLocations);
    }

    public void saveAllLocations() {
        saveLocationList(weatherLocations);
    }

    /**
     * Pushes each entry to its created page so that pages whose index shifted show their new
     * location. It then notifies the adapter and returns to page 0. An offscreen limit equal to
     * the list size keeps every page retained, so getPageAt can find them.
     */
    private void refreshPages() {
        for (int j = 0; j < weatherLocations.size(); j++) {
            WeatherFragment page = getPageAt(j);
            Logger.debug(TAG, "tab at " + j + " =" + page);

            if (page != null) {
                Logger.debug(TAG, "pager at " + j + "=" + weatherLocations.get(j));
                page.setLocation(weatherLocations.get(j));
            }
        }

        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(weatherLocations.size());
    }

    @Override
    public void removeLocations(int... toRemove) {
        List<ItemWeatherLocation> newSavedWeatherLocations = new ArrayList<>();

        for (int i = 0; i < weatherLocations.size(); i++) {
            if (WeatherUtils.containsValue(toRemove, i)) {
                Logger.debug("xoa phan tu: " + i);
            } else {
                newSavedWeatherLocations.add(weatherLocations.get(i));
            }

            // Cache files for every index except 0 are deleted, whether or not that index was
            // removed, because the remaining entries shift to new indices. Page 0's cache is kept.
            if (i != 0) {
                File jsonFile = new File(activity.getCacheDir(), String.format("LoadWeatherInfoAsync_tab_%d.json", i));

                jsonFile.delete();
            }
        }

        weatherLocations.clear();
        weatherLocations.addAll(newSavedWeatherLocations);

        saveLocationList(weatherLocations);

        refreshPages();
    }

    private void showLocationFailure() {
        Logger.debug(TAG, "progress: " + progressDialog.isShowing());
        dismissProgressDialog();
        Toast.makeText(activity, activity.getString(R.string.cannot_get_your_current_location), Toast.LENGTH_LONG).show();
    }

    /**
     * Scroll ViewPager to first position
     */
    public void scrollToFirst(boolean showSnackbar) {
        // Does nothing until the pager has a child view. With showSnackbar set and page 0 already
        // showing, it shows a snackbar instead of scrolling; otherwise it scrolls to 0.
        if (viewPager != null && viewPager.getChildCount() > 0) {
            if (!showSnackbar || viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else {
                WeatherUtils.showSnackbar(coordinatorLayout, activity.getString(R.string.alert_already_first_position));
            }
        }
    }

    public ItemWeatherLocation getCurrentLocation() {
        int pos = viewPager.getCurrentItem();

        // Guards against the empty list, where the current item is 0 but there is no entry 0.
        if (pos < 0 || pos >= weatherLocations.size()) return null;

        return weatherLocations.get(pos);
    }

    public ArrayList<ItemWeatherLocation> getLocations() {
        // The cast holds because setupViews assigns an ArrayList; before setupViews runs this
        // returns null.
        return (ArrayList<ItemWeatherLocation>) weatherLocations;
    }

    public void setTitleLocation(String text) {
        titleLocation.setText(text);
    }

    @Override
    public void onLocationChanged(ItemWeatherLocation newCurrentLocation) {
        dismissProgressDialog();

        // A report whose selected flag is false is stored as the current location name, and later
        // the whole list is saved.
        if (!newCurrentLocation.selected) {
            PrefsManager.getInstance().putString("EXTRA_NAME_CURRENT_LOCATION", newCurrentLocation.getName());
        }

        // The title and background change only while the user is on page 0.
        if (viewPager.getCurrentItem() == 0) {
            Logger.debug(TAG + "1223", "222222222");
            setTitleLocation(newCurrentLocation.getName());

            WeatherFragment weatherInfo = getPageAt(0);

            if (weatherInfo != null) {
                Logger.debug(TAG + "1223", "333333333333");
                setBackgroundWeather(weatherInfo.iconUrl);
            }
        }

        // Entry 0 is updated in place instead of being replaced, so objects already holding this
        // reference see the new name and coordinates.
        if (weatherLocations.size() > 0) {
            Logger.debug(TAG + "1223", "555555555");
            ItemWeatherLocation oldLocation = weatherLocations.get(0);
            oldLocation.setName(newCurrentLocation.getName());
            oldLocation.setLatitude(newCurrentLocation.getLatitude());
            oldLocation.setLongitude(newCurrentLocation.getLongitude());

            if (!newCurrentLocation.selected) {
                saveAllLocations();
            }

            WeatherFragment firstPage = getPageAt(0);

            Logger.debug(TAG + "1223", "reloadData 1: " + firstPage);

            if (firstPage != null) {
                firstPage.refresh();
            }
        } else {
            // First location report: the list is seeded with it, followed by the saved locations
            // other than saved entry 0.
            Logger.debug(TAG, "once load the first location!");
            weatherLocations.clear();
            weatherLocations.add(newCurrentLocation);
            addSavedLocations();

            pagerAdapter.notifyDataSetChanged();
            viewPager.setOffscreenPageLimit(weatherLocations.size());
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns whatever the adapter holds for that index; callers here check for null because the
     * pager may not have created the page yet.
     */
    private WeatherFragment getPageAt(int i) {
        return pagerAdapter.getFragmentAt(i);
    }

    @Override
    public void onDestroyView() {
        ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();

        serviceRegistry.unregister(WeatherPagerFragment.class.getSimpleName());
        // Passing null clears the load-failure listener registered in showLoadingDialog.
        CallbackRegistry.getInstance().register(null);
        CallbackHolder.getInstance().setCallback(null);
        dismissProgressDialog();

        // Removed before the view goes away, so the page listener cannot touch views or lists
        // after destruction.
        viewPager.clearOnPageChangeListeners();

        ImageView ivBackground = ((MainActivity) activity).getBackgroundImage();

        WeatherUtils.setImageSafely(ivBackground, -1);

        super.onDestroyView();
    }

    @Override
    public void onLocationFailed() {
        showLocationFailure();
    }

    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onClick(View v) {
        // Taps on any other view id are ignored.
        switch (v.getId()) {
            case R.id.iv_nav:
                onNavClicked();
                break;
            case R.id.iv_gps:
                onGpsClicked();
                break;
            case R.id.iv_ads_gift:
                onAdsGiftClicked();
                break;
        }
    }

    /**
     * The interstitial is shown only after the scale-up animation completes.
     */
    private void onAdsGiftClicked() {
        AnimationHelper.startAnimation(activity, adsGiftButton, R.anim.scale_up, new AnimationHelper.AnimationCallback() {
            @Override
            public void onComplete() {
                showInterstitialAd();
            }
        });
    }

    private void onGpsClicked() {
        AnimationHelper.startAnimation(activity, gpsButton, R.anim.scale_up, new AnimationHelper.AnimationCallback() {
            @Override
            public void onComplete() {
                ((MainActivity) activity).requestLocation();
            }
        });
    }

    private void onNavClicked() {
        AnimationHelper.startAnimation(activity, navButton, R.anim.rotate_around_center_point, new AnimationHelper.AnimationCallback() {
            @Override
            public void onComplete() {
                ((MainActivity) activity).openDrawer();
            }
        });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * Loaded when the view is created so that an ad can be ready by the time the gift button is
     * tapped; showInterstitialAd does nothing while this is null.
     */
    private void initInterstitialAd() {
        interstitialAd = FullScreenAdLoader.with(getContext())
                .setEnabled(true)
                .setAdUnitId(getString(R.string.full_admob))
                .setDebug(false);

        interstitialAd.load();
    }

    private void animateBackground(String imgUrl) {

        // Uses the same null or empty check as setBackgroundWeather, so the background animates
        // only when a new image has been set.
        if (imgUrl == null || imgUrl.isEmpty()) return;

        ImageView ivBackground = ((MainActivity) activity).getBackgroundImage();

        WeatherUtils.animateView(ivBackground, 2.0f, 1.0f, 0.5f, 1500L);
    }
}
