/*
 * Shows a weather radar map for one location in a WebView, with a grid of map layers to pick from
 * and a place search to change the location. onCreate reads the location from the intent and binds
 * the views. Only when a location is present does it wire the buttons, fill the option list and
 * load option 0. Each load builds an HTML page from the current location and the chosen layer key,
 * writes it to a cache file and points the WebView at that file. Choosing a layer keeps the
 * location, and picking a place keeps the layer; both reload the page.
 */
package com.dallavan.weatherapp.radar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.weatherapp.core.FileSaver;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.tplay.local.weatherpro.R;

import java.io.File;
import java.util.ArrayList;

public class RadarActivity extends AppCompatActivity implements View.OnClickListener, RadarOptionAdapter.OptionSelectedListener{

    private static final String TAG = RadarActivity.class.getSimpleName();

    /**
     * Only results carrying this code are handed to handlePlacePickerResult in onActivityResult.
     */
    private static final int REQUEST_PLACE_PICKER = 105;

    /**
     * Stays null when the intent has no location extra, and setUp then stops early.
     */
    private ItemWeatherLocation location;
    private WebView radarWebView;
    private TextView locationNameView;
    private TextView radarTypeView;
    private ImageView radarOptionsButton;
    private ImageView exitButton;
    private RecyclerView optionsRecycler;
    private FloatingActionButton locationsFab;
    private RecyclerView.Adapter optionsAdapter;

    private ArrayList<RadarOption> options  = new ArrayList<>();

    /**
     * Null until loadRadar selects option 0, after which setLocation depends on it.
     */
    private RadarOption selectedOption = null;

    /**
     * Mirrors whether the option grid is shown; hideOptions resets it so the toggle in onClick
     * stays in step.
     */
    private boolean optionsVisible = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "on create at radar activity");
        // The layout must be set before bindViews, because findViewById searches it.
        setContentView(R.layout.activity_radar);
        // Runs before bindViews because setUp, called from there, checks the location.
        loadLocationExtra();
        bindViews();
    }

    private void loadLocationExtra() {
        if (getIntent() != null){
            // The key must match the one the sender used; a missing extra leaves location null.
            location = getIntent().getParcelableExtra("EXTRA_CURRENT_ITEM_LOCATION_RADAR");
        }
    }

    private void bindViews() {
        locationNameView = (TextView) findViewById(R.id.tv_name_location);
        radarTypeView  = (TextView) findViewById(R.id.tv_radar_type);
        radarOptionsButton = (ImageView) findViewById(R.id.iv_radar_options);
        exitButton = (ImageView) findViewById(R.id.iv_exit_radar);
        radarWebView = (WebView) findViewById(R.id.wv_radar);
        optionsRecycler = (RecyclerView) findViewById(R.id.rv_radar_options);
        locationsFab = (FloatingActionButton) findViewById(R.id.fab_locations);
        setUp();
    }

    private void showOptions(){
        // Does not set optionsVisible; onClick flips the flag before calling this.
        optionsRecycler.setVisibility(View.VISIBLE);
    }

    private void hideOptions(){
        optionsRecycler.setVisibility(View.GONE);
        optionsVisible = false;
    }

    private void setUp() {

        // With no location, no button gets a listener and no page is loaded; only the toast
        // appears.
        if (location==null){
            Toast.makeText(this, getString(R.string.show_radar_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        locationsFab.setOnClickListener(this);
        radarOptionsButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        // Options must exist before loadRadar, since selectOption(0) reads options.get(0).
        setUpOptions();
        loadRadar();

    }

    private void loadRadar(){
        configureWebView(radarWebView);
        selectOption(0);
    }

    private void setUpOptions(){

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        optionsRecycler.setLayoutManager(layoutManager);
        // The adapter gets this same list instance, so the selection flags it sets are on the
        // objects held here.
        populateOptions(this);
        optionsAdapter = new RadarOptionAdapter(this, options).setOnOptionSelectedListener(this);
        optionsRecycler.setAdapter(optionsAdapter);
        hideOptions();

    }

    private void populateOptions(Context context){

        // Clearing first keeps repeated calls from doubling the list.
        options.clear();

        // Each id equals the item's index, and the key is the overlay name passed to the page.
        // Only this first entry starts selected, matching the selectOption(0) in loadRadar.
        options.add(new RadarOption(0, "wind", context.getString(R.string.r_wind), R.drawable.ic_r_wind, true));
        options.add(new RadarOption(1, "gust", context.getString(R.string.r_gust), R.drawable.ic_r_gust, false));
        options.add(new RadarOption(2, "temp", context.getString(R.string.r_temp), R.drawable.ic_r_temp, false));
        options.add(new RadarOption(3, "clouds", context.getString(R.string.r_clouds), R.drawable.ic_r_cloud, false));
        options.add(new RadarOption(4, "lclouds", context.getString(R.string.r_lclouds), R.drawable.ic_r_cloude_base, false));
        options.add(new RadarOption(5, "rh", context.getString(R.string.r_rh), R.drawable.ic_r_rh, false));
        options.add(new RadarOption(6, "pressure", context.getString(R.string.r_pressure), R.drawable.ic_r_pressure, false));
        options.add(new RadarOption(7, "waves", context.getString(R.string.r_waves), R.drawable.ic_r_waves, false));
        options.add(new RadarOption(8, "swell", context.getString(R.string.r_swell), R.drawable.ic_r_swell, false));
        options.add(new RadarOption(9, "swellperiod", context.getString(R.string.r_swellperiod), R.drawable.ic_r_swellperiod, false));
        options.add(new RadarOption(10, "wwaves", context.getString(R.string.r_wwaves), R.drawable.ic_r_wind_waves, false));
        options.add(new RadarOption(11, "sst", context.getString(R.string.r_sst), R.drawable.ic_r_sst, false));
        options.add(new RadarOption(12, "currents", context.getString(R.string.r_currents), R.drawable.ic_r_currents, false));

    }


    private void configureWebView(WebView webView) {
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    private void loadRadarPage(WebView webView, String overlay){

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        String nameLocation = location.getName();
        Logger.debug(TAG, "xxxnameLocation="+nameLocation);
        locationNameView.setText(nameLocation);

        // Every load overwrites the same cache file, so only the latest page is kept.
        File fileRadar =  new File(getCacheDir(), "radar.html");
       // The map fills the view (100% wide, 100vh high) at a fixed zoom of 5, centred on the
       // location.
       String htmlPage = RadarHtmlBuilder.buildHtml(overlay, "100%", "100vh", lat, lng, 5, nameLocation);

        // If the write fails, the WebView keeps whatever page it showed before and only a toast
        // appears.
        if (FileSaver.writeToFile(this, fileRadar.getAbsolutePath(), htmlPage)){
            webView.loadUrl("file:///" + fileRadar.getAbsolutePath());
        } else {
            Toast.makeText(this, getString(R.string.show_radar_failed), Toast.LENGTH_LONG).show();
        }

    }



    @Override
    public void onOptionSelected(int position) {

        Log.d(TAG, "onItemRadarClicked="+position);

        // Positions outside the list are ignored, so options.get cannot be called with a bad
        // index.
        if (position>=0 && position < options.size() ) {
            selectOption(position);
        }

    }

    private void selectOption(int position){
        // Closes the grid after a choice, resetting optionsVisible too.
        hideOptions();
        selectedOption = options.get(position);
        radarTypeView.setText(selectedOption.getTitle());
        String overlay = selectedOption.getKey();
        Log.d(TAG, "apiRadar="+overlay);
        loadRadarPage(radarWebView, overlay);
    }

    /**
     * Keeps the current layer and reloads the page at the new place.
     */
    private void setLocation(ItemWeatherLocation location) {
        this.location = location;
        radarTypeView.setText(selectedOption.getTitle());
        String overlay = selectedOption.getKey();
        Log.d(TAG, "apiRadar="+overlay);
        loadRadarPage(radarWebView, overlay);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.fab_locations:

                if (!launchPlacePicker()){
                    Toast.makeText(this, getString(R.string.unknown_location), Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.iv_radar_options:

                // Flipping before showing keeps the flag equal to the grid's visibility.
                optionsVisible = !optionsVisible;

                if (optionsVisible){
                    showOptions();
                } else {
                    hideOptions();
                }

                break;

            case R.id.iv_exit_radar:
                finish();
                break;
        }

    }



    private boolean launchPlacePicker() {

        try {

            Intent intent = new PlaceAutocomplete.IntentBuilder(2).build(this);


            // A false return from this method makes onClick show the unknown-location toast.
            startActivityForResult(intent, REQUEST_PLACE_PICKER);
            return true;

        } catch (GooglePlayServicesRepairableException e) {
            // Play Services problem: the caller shows a toast
        } catch (GooglePlayServicesNotAvailableException e) {
            // Play Services problem: the caller shows a toast
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_PLACE_PICKER){
            handlePlacePickerResult(resultCode, data);
        }
    }

    private void handlePlacePickerResult(int resultCode, Intent data) {

        // On success the place's name and coordinates become a new location, and the current layer
        // is redrawn there.
        if (resultCode == RESULT_OK) {

            Place place = PlaceAutocomplete.getPlace(this, data);
            LatLng latLng = place.getLatLng();
            ItemWeatherLocation location = new ItemWeatherLocation(place.getName().toString(), latLng.latitude, latLng.longitude);
            setLocation(location);

        } else if (resultCode == 2) {
            Status status = PlaceAutocomplete.getStatus(this, data);
            Log.e(TAG, "Error111: Status = " + status.toString());
        }

    }
}
