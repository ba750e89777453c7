/*
 * Robolectric tests for the location editor that the main activity opens, checking that searching,
 * adding, picking, tapping, swiping and bulk-deleting keep three views of the saved places in
 * step: the editor's list adapter, the locations stored through WeatherUtils, and the main pager
 * fragment. Each test first calls launch with the names to seed. It stores them, starts the main
 * activity through AppHost and waits until every page has loaded. openEditor then clicks the
 * navigation button and builds the editor from the intent the main activity asked to start.
 * Assertions read the three lists through rowNames, savedNames and pagerNames, and count server
 * requests only from the log position recorded in launch.
 */
package com.dallavan.weatherapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.adapter.EditLocationAdapter;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dallavan.weatherapp.AppHost.text;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditLocationsTest {
    /**
     * JUnit runs this after every test, pass or fail, handing cleanup of background work to
     * AppHost.
     */
    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    /**
     * These names double as the keys that place() switches on; any other name gets Sydney's
     * coordinates.
     */
    private static final String PARIS = "Paris, France", TOKYO = "Tokyo, Japan", BERLIN = "Berlin, Germany",
            SYDNEY = "Sydney, Australia";

    /**
     * Set by launch and read by every helper that waits, settles or looks up a page.
     */
    private AppHost host;
    private MainActivity main;
    private WEditLocationActivity editor;
    /**
     * Kept so the editor's result can later be handed to the main activity with the same request
     * it was started for.
     */
    private Intent editorIntent;
    /**
     * Size of the shared server log just before the main activity starts, so requests() sees only
     * this test's traffic, launch's own weather loads included.
     */
    private int logStart;

    @Test
    public void typingSearchesOnlyAfterPickerErrorWithDebounceAndToastsWhenNothingFound() {
        launch(PARIS);
        openEditor();
        type("Ber");
        // Before the picker has failed, typing does not reveal the search results list.
        assertEquals(View.GONE, editor.findViewById(R.id.rv_searches).getVisibility());

        // Only after the picker answers with a failure does typing start searching the server.
        failPicker();
        // Three edits in quick succession; the request check below expects a single query, for the
        // final text "Ber".
        type("B");
        type("Be");
        type("Ber");
        host.runUntil("matches listed", () -> searchNames().equals(Arrays.asList(BERLIN)));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rv_searches).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.rv_locations).getVisibility());
        assertEquals(Arrays.asList("/aq?query=Ber"), searchRequests());

        type("Zzq");
        host.runUntil("empty result", () -> searchNames().isEmpty() && noItemFoundToasted());
        // Cleared so the next wait can only pass on a new toast, not the one left by the empty
        // search.
        ShadowToast.reset();
        editor.findViewById(R.id.iv_action_search).performClick();
        host.runUntil("search action answered", () -> noItemFoundToasted());
        // The search icon resends the current text, so "Zzq" appears twice in the log.
        assertEquals(Arrays.asList("/aq?query=Ber", "/aq?query=Zzq", "/aq?query=Zzq"), searchRequests());

        type("São");
        host.runUntil("accented match listed", () -> searchNames().equals(Arrays.asList("São Paulo, Brazil")));
    }

    @Test
    public void tappingMatchAddsItsWeatherToScreenSavedListAndPagerButRefusesDuplicates() {
        launch(PARIS);
        openEditor();
        failPicker();
        type("Tok");
        host.runUntil("matches listed", () -> searchNames().equals(Arrays.asList(TOKYO)));
        searchRow(0).performClick();
        host.runUntil("added", () -> rowNames().size() == 2);
        // Idles the main looper briefly so the new row is bound before its views are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(View.VISIBLE, editor.findViewById(R.id.rv_locations).getVisibility());
        View row = row(1).itemView;
        assertEquals(TOKYO, text(row, R.id.tv_name_editloc));
        // Accepts texts such as "21°" or "-3°": an optional minus, digits, then the degree sign.
        assertTrue(text(row, R.id.tv_temp_editloc), text(row, R.id.tv_temp_editloc).matches("-?\\d+°"));
        // Accepts times such as "9:05" or "14:30 PM": one or two digits, a colon, two digits, then
        // anything.
        assertTrue(text(row, R.id.tv_time_editloc), text(row, R.id.tv_time_editloc).matches("\\d{1,2}:\\d{2}.*"));
        ItemWeatherLocation saved = WeatherUtils.loadLocations().get(1);
        assertEquals(TOKYO, saved.getName());
        assertTrue(saved.getUrlIcon(), saved.getUrlIcon().startsWith("http"));
        // The row's temperature is the stored current temperature with a degree sign appended.
        assertEquals(text(row, R.id.tv_temp_editloc), saved.getCurTemp() + "°");
        assertEquals(Arrays.asList(PARIS, TOKYO), savedNames());
        assertEquals(Arrays.asList(PARIS, TOKYO), pagerNames());
        host.runUntil("new page", () -> host.page(1) != null && TOKYO.equals(host.page(1).location.getName()));

        type("Par");
        host.runUntil("matches listed", () -> searchNames().equals(Arrays.asList(PARIS)));
        // Settling first makes the request count stable before the duplicate tap.
        host.settle();
        // An empty argument makes weatherRequests count every conditions request, whatever its
        // coordinates.
        int requests = weatherRequests("");
        searchRow(0).performClick();
        assertEquals("Location : " + PARIS + " already exists", ShadowToast.getTextOfLatestToast());
        host.settle();
        // Refusing the duplicate must not fetch any weather.
        assertEquals(requests, weatherRequests(""));
        assertEquals(Arrays.asList(PARIS, TOKYO), rowNames());
        assertEquals(Arrays.asList(PARIS, TOKYO), savedNames());
    }

    @Test
    public void tappingSavedRowReturnsItsIndexAndMainPagerScrollsThere() {
        launch(PARIS, TOKYO, BERLIN);
        openEditor();
        row(2).itemView.performClick();

        assertTrue(editor.isFinishing());
        ShadowActivity shadowEditor = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadowEditor.getResultCode());
        Intent result = shadowEditor.getResultIntent();
        assertEquals(2, result.getIntExtra("EXTRA_LOCATION_POS", -1));
        // The editor was built on its own rather than through the main activity, so its result has
        // to be delivered to the main activity by hand.
        shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, result);
        host.settle();
        assertEquals(2, viewPager().getCurrentItem());
        assertEquals(BERLIN, ((TextView) main.findViewById(R.id.title_location)).getText().toString());
    }

    @Test
    public void tappingRowShiftedBySwipeReturnsItsNewIndex() throws Exception {
        launch(PARIS, TOKYO, BERLIN);
        openEditor();
        // Removing Tokyo shifts Berlin from index 2 to index 1, so the tap below must report 1,
        // not the position Berlin was saved at.
        swipeCallback().onSwiped(row(1), ItemTouchHelper.LEFT);
        host.settle();
        row(1).itemView.performClick();

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(1, result.getIntExtra("EXTRA_LOCATION_POS", -1));
        shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, result);
        host.settle();
        assertEquals(BERLIN, ((TextView) main.findViewById(R.id.title_location)).getText().toString());
    }

    @Test
    public void swipeLeftRemovesRowEverywhereAndUndoPutsItBackAtSameIndex() throws Exception {
        launch(PARIS, TOKYO, BERLIN, SYDNEY);
        openEditor();
        ItemTouchHelper.Callback swipe = swipeCallback();

        // A left swipe on row 0 leaves all four rows in place, as the next assertion checks.
        swipe.onSwiped(row(0), ItemTouchHelper.LEFT);
        assertEquals(Arrays.asList(PARIS, TOKYO, BERLIN, SYDNEY), rowNames());

        // Removes Berlin at index 2; the undo below must put it back at that same index.
        swipe.onSwiped(row(2), ItemTouchHelper.LEFT);
        host.settle();
        List<String> left = Arrays.asList(PARIS, TOKYO, SYDNEY);
        assertEquals(left, rowNames());
        assertEquals(left, savedNames());
        assertEquals(left, pagerNames());
        // Three pages confirm the adapter shrank as well as its backing list.
        assertEquals(3, viewPager().getAdapter().getCount());

        View undo = editor.findViewById(R.id.snackbar_action);
        assertEquals(BERLIN + " removed", ((TextView) editor.findViewById(R.id.snackbar_text)).getText().toString());
        undo.performClick();
        host.settle();
        List<String> all = Arrays.asList(PARIS, TOKYO, BERLIN, SYDNEY);
        assertEquals(all, rowNames());
        assertEquals(all, savedNames());
        assertEquals(all, pagerNames());
        assertEquals(4, viewPager().getAdapter().getCount());
    }

    @Test
    public void longClickedRowsAreDeletedEverywhereAfterConfirming() {
        launch(PARIS, TOKYO, BERLIN, SYDNEY);
        openEditor();
        View delete = editor.findViewById(R.id.iv_del_location);
        View selectAll = editor.findViewById(R.id.iv_all_selected);
        assertEquals(View.GONE, delete.getVisibility());

        // After one long click the delete button stays hidden, and the final lists show Paris is
        // not deleted.
        row(0).itemView.performLongClick();
        assertEquals(View.GONE, delete.getVisibility());
        row(1).itemView.performLongClick();
        row(3).itemView.performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.VISIBLE, selectAll.getVisibility());

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.title_confirm_deleting_location),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Confirming removes the long-clicked Tokyo and Sydney, leaving Paris and Berlin.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        List<String> left = Arrays.asList(PARIS, BERLIN);
        assertEquals(left, rowNames());
        assertEquals(left, savedNames());
        assertEquals(left, pagerNames());
        assertEquals(2, viewPager().getAdapter().getCount());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void searchFieldStartsPickerWhosePlaceIsAddedEverywhere() {
        launch(PARIS);
        openEditor();
        Intent picker = pickerRequest();
        // Same extras a picker result carries; the address becomes the location's name, as the
        // lists below expect Berlin's full address.
        Intent place = new Intent()
                .putExtra("place_name", "Berlin")
                .putExtra("place_address", BERLIN)
                .putExtra("place_lat", 52.52)
                .putExtra("place_lng", 13.405);
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, place);
        host.runUntil("added", () -> rowNames().size() == 2);
        host.settle();

        assertEquals(Arrays.asList(PARIS, BERLIN), rowNames());
        assertEquals(Arrays.asList(PARIS, BERLIN), savedNames());
        assertEquals(Arrays.asList(PARIS, BERLIN), pagerNames());
    }

    @Test
    public void tutorialOverlayShowsOnFirstVisitOnly() {
        launch(PARIS);
        assertTrue(showsTutorial(openEditor()));
        editor.finish();
        // The second visit within the same test shows no overlay.
        assertFalse(showsTutorial(openEditor()));
    }

    @Test
    public void pagerRefreshesSelectedAndPulledPagesAndGpsButtonGetsFixOnPageZero() throws Exception {
        launch(PARIS, TOKYO, BERLIN);
        // A device fix is given before counting, so loading page 0's location does not change
        // later counts.
        host.giveFix(AppHost.LATITUDE, AppHost.LONGITUDE);
        host.settle();

        // The coordinate pair matches Tokyo's query path as place() builds it.
        int tokyo = weatherRequests("35.6762,139.6503");
        // Without marking page 1 stale, selecting it could be served from the 30 s cache and no
        // request would follow.
        makeStale(1);
        viewPager().setCurrentItem(1);
        host.runUntil("page 1 reloaded", () -> weatherRequests("35.6762,139.6503") == tokyo + 1);

        // false jumps straight to the page without a smooth-scroll animation.
        viewPager().setCurrentItem(2, false);
        host.settle();
        int berlin = weatherRequests("52.52,13.405");
        makeStale(2);
        pull(2);
        host.runUntil("page 2 reloaded", () -> weatherRequests("52.52,13.405") == berlin + 1);

        viewPager().setCurrentItem(0, false);
        host.settle();
        pull(0);
        // After the pull on page 0, the next fix renames that page from the server's answer for
        // the new coordinates.
        host.giveFix(51.5074, -0.1278);
        host.runUntil("page 0 relocated", () -> "London, United Kingdom".equals(pagerNames().get(0)));

        viewPager().setCurrentItem(2, false);
        host.settle();
        // From page 2, the GPS button has to scroll the pager back to page 0 and relocate it on
        // the next fix.
        main.findViewById(R.id.iv_gps).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        assertEquals(0, viewPager().getCurrentItem());
        host.giveFix(41.9028, 12.4964);
        host.runUntil("page 0 relocated", () -> "Rome, Italy".equals(pagerNames().get(0)));
    }

    // ------------------------------------------------------------------ plumbing

    private void launch(String... saved) {
        // Each saved name becomes a location with fixed coordinates from place().
        List<ItemWeatherLocation> list = new ArrayList<>();
        for (String name : saved) {
            list.add(place(name));
        }
        host = new AppHost();
        // Saved before the main activity starts, so it reads these locations on launch.
        WeatherUtils.saveLocations(list);
        // Taken before launch, so the initial weather loads count toward weatherRequests.
        logStart = AppHost.server().requestLog().size();
        main = host.launchMain();
        // Loaded means the pager holds one entry per saved name and every page exists with no
        // refresh still running.
        host.runUntil("pages loaded", () -> {
            if (pagerNames().size() != saved.length) {
                return false;
            }
            for (int i = 0; i < saved.length; i++) {
                if (host.page(i) == null || host.page(i).getRefreshLayout().isRefreshing()) {
                    return false;
                }
            }
            return true;
        });
        host.settle();
    }

    private static ItemWeatherLocation place(String name) {
        switch (name) {
            case PARIS: return new ItemWeatherLocation(name, 48.8566, 2.3522);
            case TOKYO: return new ItemWeatherLocation(name, 35.6762, 139.6503);
            case BERLIN: return new ItemWeatherLocation(name, 52.52, 13.405);
            // Any name other than the three above, Sydney included, gets Sydney's coordinates.
            default: return new ItemWeatherLocation(name, -33.8688, 151.2093);
        }
    }

    private WEditLocationActivity openEditor() {
        main.findViewById(R.id.nav_location).performClick();
        // Idles a full second so the click's handling, including anything it posts with a delay,
        // has run before the started intent is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The editor must be started for a result with request code 258.
        assertEquals(258, started.requestCode);
        assertEquals(WEditLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        editorIntent = started.intent;
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers read them.
        editor = Robolectric.buildActivity(WEditLocationActivity.class, started.intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return editor;
    }

    private Intent pickerRequest() {
        // Clicking the search field starts the autocomplete picker for a result rather than
        // focusing for typing.
        editor.findViewById(R.id.ed_input_search).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(WEditLocationActivity.PLACE_PICKER_REQUEST, started.requestCode);
        assertEquals("com.google.android.gms.location.places.ui.AUTOCOMPLETE", started.intent.getAction());
        return started.intent;
    }

    private void failPicker() {
        // Result code 2 with a status is what the editor takes as the picker failing; afterwards
        // typing in the field searches.
        shadowOf(editor).receiveResult(pickerRequest(), 2,
                new Intent().putExtra("status_code", 8).putExtra("status_message", "no places"));
    }

    private void type(String text) {
        ((EditText) editor.findViewById(R.id.ed_input_search)).setText(text);
    }

    private RecyclerView.ViewHolder row(int index) {
        // findViewHolderForAdapterPosition returns null for positions not yet laid out, so the
        // looper is idled first to bind pending rows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = editor.findViewById(R.id.rv_locations);
        return rows.findViewHolderForAdapterPosition(index);
    }

    private View searchRow(int index) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = editor.findViewById(R.id.rv_searches);
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> rowNames() {
        RecyclerView rows = editor.findViewById(R.id.rv_locations);
        return names(((EditLocationAdapter) rows.getAdapter()).getLocations());
    }

    /**
     * A position with no bound holder yields null, so the list keeps the adapter's size and a name
     * comparison fails until every row is bound.
     */
    private List<String> searchNames() {
        RecyclerView results = editor.findViewById(R.id.rv_searches);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = results.findViewHolderForAdapterPosition(i);
            names.add(holder == null ? null : text(holder.itemView, R.id.tv_name_searched));
        }
        return names;
    }

    private boolean noItemFoundToasted() {
        return editor.getString(R.string.no_item_found).equals(ShadowToast.getTextOfLatestToast());
    }

    private List<String> requests() {
        List<String> log = AppHost.server().requestLog();
        // A view over the shared log from logStart onward, so it reflects requests added after
        // this call.
        return log.subList(logStart, log.size());
    }

    private List<String> searchRequests() {
        List<String> searches = new ArrayList<>();
        for (String uri : requests()) {
            if (uri.contains("/aq?")) {
                // Keeps only the path from "/aq?" on, dropping whatever host prefix the logged URI
                // has.
                searches.add(uri.substring(uri.indexOf("/aq?")));
            }
        }
        return searches;
    }

    private int weatherRequests(String latLon) {
        int count = 0;
        for (String uri : requests()) {
            // A conditions request counts when its path holds "/q/" followed by the coordinates;
            // an empty argument matches every such request.
            if (uri.contains("/conditions/") && uri.contains("/q/" + latLon)) {
                count++;
            }
        }
        return count;
    }

    private static List<String> savedNames() {
        // Reads the stored list afresh on each call, so it shows what was persisted, not what is
        // on screen.
        return names(WeatherUtils.loadLocations());
    }

    private List<String> pagerNames() {
        return names(pager().getLocations());
    }

    private static List<String> names(List<ItemWeatherLocation> locations) {
        List<String> names = new ArrayList<>();
        for (ItemWeatherLocation location : locations) {
            names.add(location.getName());
        }
        return names;
    }

    private WeatherPagerFragment pager() {
        // The pager fragment is the one the main activity holds in its main container.
        return (WeatherPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private ViewPager viewPager() {
        return main.findViewById(R.id.view_pager);
    }

    private ItemTouchHelper.Callback swipeCallback() throws Exception {
        RecyclerView rows = editor.findViewById(R.id.rv_locations);
        // ItemTouchHelper attaches itself as an item decoration, so the list's decorations are
        // searched for it.
        for (int i = 0; i < rows.getItemDecorationCount(); i++) {
            if (rows.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is read from the helper's private mCallback field so tests can call
                // onSwiped directly without simulating a drag.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(rows.getItemDecorationAt(i));
            }
        }
        // Fails the test if the editor attached no swipe helper to the list.
        throw new AssertionError("no ItemTouchHelper on the list");
    }

    /**
     * Marks the page's last download as older than the app's 30 s cache window.
     */
    private static void makeStale(int page) {
        // One timestamp key per page index; zero is older than any real download time.
        PrefsManager.getInstance().putLong("EXTRA_LAST_UPDATED_" + page, 0L);
    }

    /**
     * Lets go of a pull on the page: the listener the gesture ends in (its spinner animation never
     * finishes under Robolectric, which does not draw).
     */
    private void pull(int page) throws Exception {
        SwipeRefreshLayout layout = host.page(page).getRefreshLayout();
        // Waits out any refresh already running, so the forced onRefresh below starts a new load.
        host.runUntil("page idle", () -> !layout.isRefreshing());
        // The listener is private, so it is read by reflection and invoked as the gesture would on
        // release.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static boolean showsTutorial(Activity activity) {
        // Looks for the tutorial's search hint text anywhere in the activity's window.
        return contains(activity.getWindow().getDecorView(), activity.getString(R.string.tuto_search));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
