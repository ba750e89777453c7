/*
 * Supplies one WeatherFragment page per location to a ViewPager. Each fragment gets its page index
 * and location as arguments. Fragments built by getItem are remembered by position so
 * getFragmentAt can reach them. The entry is dropped again when the page is destroyed.
 */
package com.dallavan.weatherapp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.fragments.WeatherFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = WeatherPagerAdapter.class.getSimpleName();
    private List<ItemWeatherLocation> locations = new ArrayList<>();
    /**
     * Keys are positions written as strings, such as "2". Entries are added only in getItem.
     */
    private Map<String, Fragment> fragments = new HashMap<>();

    public WeatherPagerAdapter(FragmentManager fm, List<ItemWeatherLocation> items) {
        super(fm);
        this.locations = items;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug(TAG, "instantiateItem at " + position);
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "destroy at " + position);
        super.destroyItem(container, position, object);
        // Once the entry is removed, getFragmentAt returns null for a page that is not currently
        // created.
        fragments.remove("" + position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_TAB_INDEX", position);
        // locations.get(position) throws if the page count runs past the list.
        args.putParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION", locations.get(position));
        fragment.setArguments(args);
        Log.d(TAG, "getItemgetItem " + position);
        fragments.put("" + position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    public WeatherFragment getFragmentAt(int position) {
        // Returns null when no fragment is recorded for that position.
        return (WeatherFragment) fragments.get("" + position);
    }
}
