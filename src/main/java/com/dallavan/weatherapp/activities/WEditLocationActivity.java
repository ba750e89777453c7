/*
 * Lets the user manage saved weather locations. Saved locations appear in a list that supports
 * multi-select delete, and a left swipe removes one with an undo option. A search box feeds an
 * autocomplete task, and its results are shown in a second list that replaces the saved one while
 * visible. A location picked from those results or from the place search screen has its current
 * weather fetched before it is added. Additions and removals are also forwarded to the
 * WeatherLocationCallback from CallbackHolder when one exists. The delete button doubles as a
 * spinning search indicator, and the back key unwinds the search first, then the selection, then
 * the screen.
 */
package com.dallavan.weatherapp.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.helper.BannerAdLoader;
import com.ads.helper.FullScreenAdLoader;
import com.dallavan.weatherapp.adapter.EditLocationAdapter;
import com.dallavan.weatherapp.adapter.SearchAdapter;
import com.dallavan.weatherapp.callbacks.CallbackHolder;
import com.dallavan.weatherapp.callbacks.SwipeTouchCallback;
import com.dallavan.weatherapp.callbacks.WeatherLocationCallback;
import com.dallavan.weatherapp.core.AnimationHelper;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.tasks.AutocompleteTask;
import com.dallavan.weatherapp.tasks.CurrentWeatherTask;
import com.github.florent37.tutoshowcase.TutoShowcase;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements every listener it registers, including both adapters, the swipe helper and the two
 * async tasks, so all callbacks land on this one object and share its fields.
 */
public class WEditLocationActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener,
    EditLocationAdapter.EditListener, SearchAdapter.SearchListener, SwipeTouchCallback.SwipeListener,
    CurrentWeatherTask.Callback, AutocompleteTask.AutocompleteListener {
    private static final String LOG_TAG = WEditLocationActivity.class.getSimpleName();
    /**
     * onActivityResult acts only on results that carry this request code.
     */
    public static final int PLACE_PICKER_REQUEST = 136;
    /**
     * Only left swipes are passed to the swipe callback; drag directions are given as 0.
     */
    private static final int SWIPE_FLAGS = ItemTouchHelper.LEFT;
    /**
     * Stored as the delete button's tag while a search runs; onBackPressed compares the tag to
     * this value to decide whether the indicator must be stopped.
     */
    private static final int SEARCHING_TAG = 5;
    /**
     * Each text change restarts the timer, so a search starts this long after the last change.
     */
    private static final long SEARCH_DELAY_MS = 800;

    private RecyclerView locationsRecycler;
    private RecyclerView searchResultsRecycler;
    /**
     * Passed to locationsAdapter in setupViews; this class changes it directly and then notifies
     * the adapter.
     */
    private ArrayList<ItemWeatherLocation> locations;
    /**
     * Cleared and refilled in place rather than replaced, so it stays the same object that was
     * handed to searchResultsAdapter.
     */
    private ArrayList<ItemWeatherLocation> searchResults;
    private EditLocationAdapter locationsAdapter;
    private SearchAdapter searchResultsAdapter;
    private EditText searchInput;
    private ImageView clearSearchButton;
    private ImageView deleteButton;
    private ImageView selectAllButton;
    private ImageView backButton;
    private ImageView searchButton;
    private CoordinatorLayout coordinatorLayout;
    private ProgressDialog progressDialog;
    private String searchText;
    /**
     * Stays null when CallbackHolder holds no callback, which is why every use below checks it
     * first.
     */
    private WeatherLocationCallback locationStorage = null;
    /**
     * A java.util.Timer cannot schedule again once cancelled, so afterTextChanged replaces it with
     * a new one after each cancel.
     */
    private Timer suggestTimer;
    /**
     * Set after new results reach the adapter, and cleared by the results layout manager after its
     * next layout pass.
     */
    private boolean resultsAwaitingLayout;

    /**
     * Only sets defaults; the real location list is loaded in setupViews.
     */
    public WEditLocationActivity() {
        locations = new ArrayList<>();
        searchResults = new ArrayList<>();
        searchText = "";
        locationStorage = null;
        suggestTimer = new Timer();
        resultsAwaitingLayout = false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_edit_location);
        setBackgroundImage();
        applySlideInLeftTransition();
        initProgressDialog();

        // Keeps the soft keyboard hidden on entry; it is shown only when the search field is
        // clicked and the place search screen cannot start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Read once here; later adds, removals and undos are forwarded to it.
        locationStorage = CallbackHolder.getInstance().getCallback();

        // Must run before the next line, because coordinatorLayout is assigned inside setupViews.
        setupViews();

        WeatherUtils.applyBottomPadding(this, coordinatorLayout);
        loadAds();
    }

    private void setBackgroundImage() {
        ImageView backgroundImage = findViewById(R.id.iv_backgroud_editlocation);
        WeatherUtils.setImageSafely(backgroundImage, R.drawable.nt_night_bg);
    }

    private void applySlideInLeftTransition() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void applySlideInRightTransition() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
    }

    /**
     * Recreates the dialog if it is missing, so callers can show it without checking.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            initProgressDialog();
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // Guarded so that hiding when nothing is shown does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void loadAds() {
        BannerAdLoader.with(getApplicationContext(), findViewById(R.id.admob_banner))
            .setAdUnitId(getString(R.string.smart_banner_ad_id))
            .setAdSize(AdSize.SMART_BANNER)
            .load();
        // The full-screen ad is only requested on about every second visit.
        if (System.currentTimeMillis() % 2 == 0) {
            FullScreenAdLoader.with(getApplicationContext())
                .setAutoShow(true)
                .setAdUnitId(getString(R.string.full_admob))
                .setPreload(true)
                .load();
        }
    }

    private void readIntentLocations() {
        if (getIntent() != null) {
            locations = getIntent().getParcelableArrayListExtra("EXTRA_LIST_ITEM_EDIT_LOCATION");
        }
    }

    private void logLocations(List<ItemWeatherLocation> listLocations) {
        Logger.debug("LOC1", "_____________");
        for (int i = 0; i < listLocations.size(); i++) {
            Logger.debug("LOC1", i + "_" + listLocations.get(i));
        }
    }

    private void setupViews() {
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // The loaded list is cast to ArrayList and replaces the empty one from the constructor
        // before the adapter is built on it.
        locations = (ArrayList<ItemWeatherLocation>) WeatherUtils.loadLocations();
        locationsRecycler = findViewById(R.id.rv_locations);
        locationsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        locationsAdapter = new EditLocationAdapter(this, locations).setListener(this);
        locationsRecycler.setAdapter(locationsAdapter);

        // Swipes reported by this callback arrive in onItemSwiped.
        SwipeTouchCallback swipeCallback = new SwipeTouchCallback(0, SWIPE_FLAGS, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(locationsRecycler);

        // The tutorial runs only while the flag is unset, and the flag is saved right after so a
        // later launch skips it; onWeatherLoaded shows it again separately.
        if (!PrefsManager.getInstance().getBoolean("FLAG_SHOW_CASE", false)) {
            showTutorial();
            PrefsManager.getInstance().putBoolean("FLAG_SHOW_CASE", true);
        }

        searchResultsRecycler = findViewById(R.id.rv_searches);
        // Subclassed only to hook the end of each layout pass, which is when the searching
        // indicator is stopped.
        searchResultsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                Logger.debug(LOG_TAG, "onLayoutChildren done=" + resultsAwaitingLayout);
                // Stops the searching indicator once the new results have been laid out.
                if (resultsAwaitingLayout) {
                    resetDeleteButton();
                    resultsAwaitingLayout = false;
                }
            }
        });

        searchResultsAdapter = new SearchAdapter(this, searchResults).setListener(this);
        searchResultsRecycler.setAdapter(searchResultsAdapter);

        searchInput = findViewById(R.id.ed_input_search);
        // The keyboard's search action starts a search at once instead of waiting for the debounce
        // timer.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    triggerSearch();
                    WeatherUtils.hideKeyboard(WEditLocationActivity.this, searchInput);
                    handled = true;
                }
                return handled;
            }
        });
        // A click first tries the place search screen, and falls back to typing in this field only
        // when that screen cannot be started.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryStartPlacePicker()) {
                    showKeyboardForSearch();
                }

            }
        });
        clearSearchButton = findViewById(R.id.iv_clear_search);
        clearSearchButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.iv_del_location);
        // Tag 4 marks the idle delete state, SEARCHING_TAG the running search.
        deleteButton.setTag(4);
        deleteButton.setOnClickListener(this);
        selectAllButton = findViewById(R.id.iv_all_selected);
        selectAllButton.setOnClickListener(this);
        // Delete and select-all stay hidden until the adapter reports a selection.
        setActionButtonsVisible(false);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        searchButton = findViewById(R.id.iv_action_search);
        searchButton.setOnClickListener(this);

        // The search text starts empty, so this hides the clear button, and the next call shows
        // the saved list.
        updateClearButton();
        showSearchResults(false);
    }

    /**
     * The text watcher is attached only here, so typed text drives the autocomplete only in the
     * fallback path.
     */
    private void showKeyboardForSearch() {
        searchInput.addTextChangedListener(this);
        WeatherUtils.showKeyboard(this, searchInput);
    }


    private void showTutorial() {
        TutoShowcase.from(this)
            .setContentView(R.layout.tuto_sample)
            .on(R.id.search_layout)
            .addCircle()
            .withBorder(true)
            .fadeIn(1500)
            .show();
    }

    /**
     * The two lists never show together: one is VISIBLE and the other GONE.
     */
    private void showSearchResults(boolean visible) {
        if (visible) {
            searchResultsRecycler.setVisibility(View.VISIBLE);
            locationsRecycler.setVisibility(View.GONE);
        } else {
            searchResultsRecycler.setVisibility(View.GONE);
            locationsRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void triggerSearch() {
        performSearch();
    }

    /**
     * Empty text does nothing, with no indicator and no task; otherwise the text is the task's
     * parameter, and the thread pool executor lets the task run beside other AsyncTasks.
     */
    private void performSearch() {
        Logger.debug(LOG_TAG, "performSearch22=" + searchText);
        if (!searchText.isEmpty()) {
            showSearchingState();
            new AutocompleteTask(this)
                .setListener(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchText);
        }
    }

    /**
     * Made unclickable while it spins, so a tap during a search cannot open the delete
     * confirmation; select-all is hidden for the same period.
     */
    private void showSearchingState() {
        deleteButton.setImageResource(R.drawable.ic_reload_searching);
        deleteButton.setTag(SEARCHING_TAG);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setClickable(false);
        selectAllButton.setVisibility(View.GONE);
        WeatherUtils.startSpinning(deleteButton);
    }

    /**
     * Restores the delete icon, tag and clickability but leaves it GONE; setActionButtonsVisible
     * shows it again when there is a selection.
     */
    private void resetDeleteButton() {
        WeatherUtils.stopSpinning(deleteButton);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setImageResource(R.drawable.ic_delete);
        deleteButton.setClickable(true);
        deleteButton.setTag(4);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Any edit switches to the results list before the change is applied.
        showSearchResults(true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchText = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Debounce example: three keys typed 300 ms apart each cancel the previous timer, so one
        // search runs 800 ms after the third key.
        suggestTimer.cancel();
        suggestTimer = new Timer();
        suggestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runDelayedSearch();

            }
        }, SEARCH_DELAY_MS);

        searchText = s.toString();
        // Clearing the text returns to the saved list; the timer still fires, but performSearch
        // ignores empty text.
        if (searchText.isEmpty()) {
            showSearchResults(false);
        }
        updateClearButton();
    }

    private void runDelayedSearch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triggerSearch();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A search still waiting out the debounce is dropped with the screen.
        suggestTimer.cancel();
        super.onDestroy();
    }

    private void updateClearButton() {
        clearSearchButton.setVisibility(searchText.isEmpty() ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onSuggestionsReady(ArrayList<ItemWeatherLocation> items) {
        Logger.debug(LOG_TAG, "onLoadSuggestLocationDone=" + items.size());
        if (items.size() <= 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_item_found), Toast.LENGTH_SHORT)
                .show();
        }
        showSearchResults(true);
        searchResults.clear();
        searchResults.addAll(items);
        searchResultsAdapter.notifyDataSetChanged();
        // Set after the notify, so the results list's next layout stops the indicator once the new
        // rows are in place.
        resultsAwaitingLayout = true;

        Logger.debug(LOG_TAG, "start notifyDataSetChanged");
    }

    @Override
    public void onLocationSelected(ItemWeatherLocation searchResult) {
        addLocation(searchResult);

    }

    private void addLocation(ItemWeatherLocation searchResult) {
        // contains relies on ItemWeatherLocation equality, and a match only shows a toast.
        if (locations.contains(searchResult)) {
            Toast.makeText(this, getString(R.string.action_location) + " : " + searchResult.getName() + " " +
                getString(R.string.is_already_exists), Toast.LENGTH_SHORT)
                .show();
        } else {
            // The location joins the list only in onWeatherLoaded, after its current weather
            // arrives; the progress dialog stays up until then.
            new CurrentWeatherTask(this, searchResult)
                .setListener(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showProgressDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; any other view is ignored.
        switch (v.getId()) {
            case R.id.iv_clear_search:
                clearSearchText();
                break;
            case R.id.btn_back:
                exitWithAnimation();
                break;
            case R.id.iv_action_search:
                triggerSearch();
                WeatherUtils.hideKeyboard(this, searchInput);
                break;
            case R.id.iv_all_selected:
                toggleSelectAll();
                break;
            case R.id.iv_del_location:
                confirmDeleteSelected();
                break;
            default:
                break;
        }
    }

    private void exitWithAnimation() {
        // Animates the back button out and then runs onBackPressed, so the same staged back
        // handling applies.
        AnimationHelper.startAnimation(this, backButton, R.anim.slide_out_left,
            new AnimationHelper.AnimationCallback() {
                @Override
                public void onComplete() {
                    onBackPressed();
                }
            });

    }

    private void toggleSelectAll() {
        // When every item is already selected this deselects all; otherwise it selects all. For
        // example, 2 of 3 selected gives allSelected false, so all 3 are selected and the buttons
        // shown.
        boolean shouldSelectAll = !locationsAdapter.allSelected();
        locationsAdapter.selectAll(shouldSelectAll);
        setActionButtonsVisible(shouldSelectAll);
    }

    private void confirmDeleteSelected() {
        String selectedNames = buildSelectedNames();
        String message = getResources().getString(R.string.message_confirm_deleting_location) + " " + selectedNames;
        // Deletion runs only on the positive answer; the negative answer leaves everything
        // unchanged.
        WeatherUtils.showConfirmDialog(this, getString(R.string.title_confirm_deleting_location),
            message, false, new WeatherUtils.DialogCallback() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    deleteSelectedLocations();
                }

                @Override
                public void onNegative(DialogInterface dialog) {
                }
            });
    }

    private void deleteSelectedLocations() {
        final List<Integer> removedIndices = new ArrayList<Integer>();
        // Walks from the end so that removing index i does not shift items not yet visited. For
        // example, with items 0 and 2 selected out of 3, it removes 2 and then 0, and
        // removedIndices becomes [2, 0], the original positions in descending order.
        for (int i = locations.size() - 1; i >= 0; i--) {
            boolean isSelected = locations.get(i).isEnabled();
            Logger.debug(LOG_TAG, i + "==" + isSelected);
            if (isSelected) {
                locations.remove(i);
                removedIndices.add(i);
            }

        }
        locationsAdapter.notifyDataSetChanged();
        if (locationStorage != null) {
            locationStorage.removeLocations(WeatherUtils.toIntArray(removedIndices));
        }
        setActionButtonsVisible(false);
        // The snackbar reports how many locations were removed.
        WeatherUtils.showSnackbar(coordinatorLayout, getString(R.string.alert_deleted) + " " + removedIndices.size());
    }

    /**
     * Each selected item adds a new line with its zero-based index and name, for example "\n0.
     * A\n2. C"; with nothing selected the result is empty.
     */
    private String buildSelectedNames() {
        String selectedNames = "";
        for (int j = 0; j < locations.size(); j++) {
            if (locations.get(j).isEnabled()) {
                selectedNames += "\n";
                selectedNames +=  j+". "+locations.get(j).getName();
            }
        }
        return selectedNames;
    }

    private void clearSearchText() {
        searchText = "";
        // Setting the text also fires the text watcher when it is attached.
        searchInput.setText(searchText);
        showSearchResults(false);
        // Restores the action buttons when a selection survived the search.
        if (locationsAdapter != null && locationsAdapter.hasSelected()) {
            setActionButtonsVisible(true);
        }
    }

    @Override
    public void onItemClick(ItemWeatherLocation location, int position) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ITEM_WEATHER_LOCATION_EDITED", location);
        intent.putExtra("EXTRA_LOCATION_POS", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSelectionChanged(ArrayList<ItemWeatherLocation> selectingItems,
                                   boolean hasSelected) {
        setActionButtonsVisible(hasSelected);
    }

    @Override
    public void onHeaderClick() {
        // The header row is not editable here; tapping it only shows a snackbar.
        WeatherUtils.showSnackbar(coordinatorLayout, getString(R.string.aleart_current_location_not_in_touch));
    }

    /**
     * Delete and select-all always share one visibility.
     */
    private void setActionButtonsVisible(boolean show) {
        int visibility = visibilityFor(show);
        deleteButton.setVisibility(visibility);
        selectAllButton.setVisibility(visibility);
    }

    private int visibilityFor(boolean show) {
        return show ? View.VISIBLE : View.GONE;
    }

    @Override
    public void onBackPressed() {
        try {
            if (searchResultsRecycler.getVisibility() == View.VISIBLE) {
                clearSearchText();
                // The cast holds because the tag is only ever set to an int, either 4 or
                // SEARCHING_TAG.
                if ((int) deleteButton.getTag() == SEARCHING_TAG) {
                    resetDeleteButton();
                    resultsAwaitingLayout = false;
                }
            } else if (locationsAdapter != null && locationsAdapter.hasSelected()) {
                exitSelectionMode();
            } else {
                super.onBackPressed();
                applySlideInRightTransition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exitSelectionMode() {
        locationsAdapter.selectAll(false);
        setActionButtonsVisible(false);
    }

    @Override
    public void onWeatherLoaded(ItemWeatherLocation searchResult, HashMap<String, String> map) {
        Logger.debugValues("onTakeInfoEditLocFinished", map.size(), map.get("temp_c"),
            map.get("temp_f"), map.get("tz_long"));
        // The unit setting picks between the Celsius and Fahrenheit values from the map.
        String temperature = WeatherUtils.Settings.useCelsius ? map.get("temp_c") : map.get("temp_f");
        String time = "";
        String dateAndTime[] = WeatherUtils2.getDateAndTimeInZone(map.get("tz_long"));
        // The time is filled only when the zone lookup returns two parts, the second being the
        // time; otherwise it stays empty.
        if (dateAndTime.length == 2) {
            time = WeatherUtils.Settings.use24HourFormat ? dateAndTime[1] : WeatherUtils
                .to12Hour(dateAndTime[1]);
        }
        String icon = map.get("icon_url");

        searchResult.setCurTime(time);
        searchResult.setCurTemp(temperature);
        searchResult.setUrlIcon(icon);
        if (locationsAdapter != null && locationsAdapter.hasSelected()) {
            setActionButtonsVisible(true);
        }
        showSearchResults(false);
        locations.add(searchResult);
        locationsAdapter.notifyDataSetChanged();
        if (locationStorage != null) {
            locationStorage.addLocation(searchResult);
        }
        hideProgressDialog();
        WeatherUtils.hideKeyboard(this, searchInput);
        // The tutorial shows again when the list reaches exactly two locations.
        if (locations.size() == 2) {
            showTutorial();
        }
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof EditLocationAdapter.EditViewHolder) {
            String name = locations.get(viewHolder.getAdapterPosition()).getName();
            final ItemWeatherLocation deletedItem = locations.get(viewHolder.getAdapterPosition());
            final int deletedIndex = viewHolder.getAdapterPosition();

            locationsAdapter.removeAt(viewHolder.getAdapterPosition());
            if (locationStorage != null) {
                locationStorage.removeLocations(deletedIndex);
            }
            Snackbar snackbar = Snackbar.make(coordinatorLayout, name + " " + getString(R.string.snackbar_removed),
                Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debugValues("undosnackbarclicked.");
                    // Undo puts the item back at its old index and sends that index to the storage
                    // callback.
                    locationsAdapter.insertAt(deletedItem, deletedIndex);
                    if (locationStorage != null) {
                        locationStorage.updateLocation(deletedIndex, deletedItem);
                    }
                }
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * Returns false when Play services are missing or unrepairable, or on any other exception, so
     * the caller falls back to typing.
     */
    private boolean tryStartPlacePicker() {
        boolean result;
        try {
            PlaceAutocomplete.IntentBuilder builder =
                new PlaceAutocomplete.IntentBuilder(2);
            Intent intent = builder.build(this);
            // Start the intent by requesting a result,
            // identified by a request code.
            startActivityForResult(intent, PLACE_PICKER_REQUEST);
            result = true;

        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    // Handles the result of the place search screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass call above.
        if (requestCode == PLACE_PICKER_REQUEST) {

            handlePlaceResult(resultCode, data);
        }
    }

    private void handlePlaceResult(int resultCode, Intent data) {
        // Any other result code, such as a cancel, is ignored.
        if (resultCode == RESULT_OK) {

            // The user has selected a place.
            final Place place = PlaceAutocomplete.getPlace(this, data);

            Log.i("TAG", "Place Selected: " + place.getName());

            LatLng latLng = place.getLatLng();

            Logger.debug(LOG_TAG, "place name: "+ place.getName());
            Logger.debug(LOG_TAG, "place addr: "+ place.getAddress());
            Logger.debug(LOG_TAG, "place lat: "+latLng.latitude);
            Logger.debug(LOG_TAG, "place long: "+latLng.longitude);

            // The place's address becomes the location name, with its coordinates, and it takes
            // the same duplicate check and weather fetch as a search result.
            ItemWeatherLocation itemWeatherLocation = new ItemWeatherLocation(place.getAddress().toString(), latLng.latitude, latLng.longitude);
            addLocation(itemWeatherLocation);
        } else if (resultCode == 2) {
            // Result code 2 reports an error from the place search screen.
            Status status = PlaceAutocomplete.getStatus(this, data);
            Log.e(LOG_TAG, "Error: Status = " + status.toString());
            // After an error, typing in the field becomes the way to search.
            showKeyboardForSearch();
        }
    }
}
