/*
 * Shows location search results as rows of names. Tapping a row hands that row's
 * ItemWeatherLocation to the SearchListener. The adapter reads the list passed to its constructor
 * and never changes it, so the caller must notify the adapter after changing the list.
 */
package com.dallavan.weatherapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
    private static final String TAG = SearchAdapter.class.getSimpleName();
    private Context context;
    /**
     * Replaced by the caller's list in the constructor.
     */
    private List<ItemWeatherLocation> locations = new ArrayList<>();

    /**
     * Null until setListener is called, and taps before then are ignored.
     */
    private SearchAdapter.SearchListener listener = null;

    public SearchAdapter(Context context, List<ItemWeatherLocation> locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public SearchViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final SearchViewHolder viewHolder, final int position) {
        bindItem(viewHolder, position);
    }

    // Search View Holder
    public SearchViewHolder newViewHolder(ViewGroup mainGroup, int viewType) {
        // Inflate View
        View itemView = LayoutInflater.from(mainGroup.getContext()).inflate(R.layout.item_search_location, mainGroup, false);
        return new SearchViewHolder(itemView);
    }

    public void bindItem(SearchViewHolder viewHolder, final int position){
        final ItemWeatherLocation item = locations.get(position);
        // A null entry leaves the recycled row's previous name and click handler in place.
        if(item != null) {
            viewHolder.nameText.setText(item.getName());
            // The location is captured at bind time, so a tap reports the item that was last bound
            // to this row.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onLocationSelected(item);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    /**
     * Returns this so setting the listener can be chained onto construction.
     */
    public SearchAdapter setListener(SearchListener listener) {
        this.listener = listener;
        return this;
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;

        public SearchViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name_searched);
        }
    }

    //region Interfaces
    public interface SearchListener {
        /**
         * Called with the tapped location.
         */
        void onLocationSelected(ItemWeatherLocation item);
    }
    //endregion
}
