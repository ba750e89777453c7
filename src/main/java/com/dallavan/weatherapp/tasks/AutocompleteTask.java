/*
 * Looks up place suggestions for typed text on a worker thread and hands them to a listener on the
 * main thread. doInBackground passes the query to fetchSuggestions. That method fills the
 * api_autocomplete URL resource, downloads the reply and parses it into ItemWeatherLocation items.
 * onPostExecute then passes the list to deliverResult. The listener is optional and must be set
 * before the task finishes, or the result is not seen.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;

public class AutocompleteTask extends AsyncTask<String, Integer, ArrayList<ItemWeatherLocation>> {

    private static final String TAG = AutocompleteTask.class.getSimpleName();

    public interface AutocompleteListener {
        void onSuggestionsReady(ArrayList<ItemWeatherLocation> suggestions);
    }

    // input
    private AutocompleteListener listener;
    private Context context;


    public AutocompleteTask(Context context) {
        this.context = context;
    }


    @Override
    protected ArrayList<ItemWeatherLocation> doInBackground(String... query) {
        return fetchSuggestions(query);
    }

    @Override
    protected void onPostExecute(ArrayList<ItemWeatherLocation> suggestions) {
        deliverResult(suggestions);
    }

    /**
     * Only the first query string is used and any further ones are ignored. The encoded text is
     * the single format argument of the api_autocomplete resource.
     */
    protected ArrayList<ItemWeatherLocation> fetchSuggestions(String... query) {
        // The text is percent-encoded as UTF-8, so spaces, accents, '&' or '#' reach the service
        // as typed. query[0] must be non-null.
        String toSearch = Uri.encode(query[0]);
        String jsonSugs = WeatherUtils2.downloadUrl(context.getString(R.string.api_autocomplete, toSearch));
        Logger.debug(TAG, "jsonSugs=" + jsonSugs);
        return WeatherUtils2.parseSuggestions(jsonSugs);
    }

    /**
     * Runs on the main thread through onPostExecute; with no listener set, the suggestions are
     * dropped.
     */
    protected void deliverResult(ArrayList<ItemWeatherLocation> suggestions) {
        if(listener != null) {
            listener.onSuggestionsReady(suggestions);
        }
    }

    /**
     * Returns this so the call can be chained between the constructor and execute.
     */
    public AutocompleteTask setListener(AutocompleteListener listener) {
        this.listener = listener;
        return this;
    }
}
