/*
 * Lists saved weather locations for editing. Each row shows a background picked from the
 * location's icon, plus its name, temperature and time. A tap reports the location and its current
 * index to the EditListener. A long press toggles the location's enabled flag, or raises
 * onHeaderClick at index 0. Index 0 is treated as a header and is skipped by hasSelected,
 * allSelected and selectAll. The adapter works on the list it was given, so toggles, removeAt and
 * insertAt change the caller's list, and getLocations hands back that same list.
 */
package com.dallavan.weatherapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;

public class EditLocationAdapter extends RecyclerView.Adapter<EditLocationAdapter.EditViewHolder> {
    private static final String TAG = EditLocationAdapter.class.getSimpleName();
    private Context context;
    /**
     * The constructor replaces this with the caller's list, without copying it.
     */
    private ArrayList<ItemWeatherLocation> locations = new ArrayList<>();

    /**
     * Null until setListener is called. Every callback checks for null, so events before then are
     * dropped.
     */
    private EditListener listener = null;
    /**
     * Holds the colour and icon resources chosen by updateIcons for the most recently toggled
     * location.
     */
    private int backgroundColorRes;
    private int iconRes;

    public EditLocationAdapter(Context context, ArrayList<ItemWeatherLocation> locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public EditViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final EditViewHolder viewHolder, final int position) {
        bindItem(viewHolder, position);
    }

    // Edit View Holder
    public EditViewHolder newViewHolder(ViewGroup mainGroup, int viewType) {
        // Inflate View
        View itemView = LayoutInflater.from(mainGroup.getContext()).inflate(R.layout.swipe_delete_item, mainGroup, false);
        return new EditViewHolder(itemView);
    }

    /**
     * The listeners read the row's index at click time, so rows that removeAt or insertAt shifted
     * without rebinding report where they are now.
     */
    public void bindItem(final EditViewHolder viewHolder, final int position){
        // A null entry leaves the recycled row's views and listeners as they were bound before.
        final ItemWeatherLocation item = locations.get(position);
        if(item != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("onClick me", "view");
                    if (listener != null) {
                        // The item is captured at bind time, but the index is read at click time.
                        listener.onItemClick(item, viewHolder.getAdapterPosition());
                    }
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleLocation(viewHolder, viewHolder.getAdapterPosition());
                    // Returning true consumes the long press, so no click is also delivered for
                    // it.
                    return true;
                }
            });
            // The background resource is chosen from the file name of the location's icon URL.
            int backgroundRes = WeatherUtils.getWeatherBackgroundRes(WeatherUtils.getFileName(item.getUrlIcon()));
            WeatherUtils.setImageSafely(viewHolder.background, backgroundRes);
            viewHolder.nameText.setText(item.getName());
            viewHolder.tempText.setText(item.getCurTemp() + "°");
            viewHolder.timeText.setText(item.getCurTime());

            // Reset on every bind, so a recycled row never carries over an overlay state.
            viewHolder.blurredBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
            viewHolder.blurredBackground.setAlpha(0.5f);
        }
    }

    private void toggleLocation(EditViewHolder viewHolder, int i) {
        // Position 0 never toggles. It only notifies the listener.
        if (i == 0) {
            if(listener != null) {
                listener.onHeaderClick();
            }
        }
        else {
            ItemWeatherLocation item = locations.get(i);
            // Flips the flag, then refreshes the resource fields, then reports the whole list
            // together with whether any non-header location is enabled. No row is rebound here.
            item.setEnabled(!item.isEnabled());
            updateIcons(i);
            notifySelectionChanged();
        }
    }

    private void notifySelectionChanged() {
        if(listener != null) {
            listener.onSelectionChanged(locations, hasSelected());
        }
    }

    private void updateIcons(int i) {
        ItemWeatherLocation item = locations.get(i);
        // Enabled locations map to colorTransparent and ic_selected. Disabled ones map to the
        // platform transparent colour and ic_location_on.
        backgroundColorRes = item.isEnabled() ? R.color.colorTransparent : android.R.color.transparent;
        iconRes = item.isEnabled() ? R.drawable.ic_selected : R.drawable.ic_location_on;
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public EditLocationAdapter setListener(EditListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean hasSelected() {
        // Starts at 1 to skip the header, so a list with only the header returns false.
        for (int i = 1; i < locations.size(); i++) {
            if(locations.get(i).isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean allSelected() {
        // Starts true, so an empty list or a list with only the header counts as all selected.
        boolean result = true;
        for (int i = 1; i < locations.size(); i++) {
            if(!locations.get(i).isEnabled()) {
                result = false;
                break;
            }
        }
        return result;
    }

    public void selectAll(boolean select) {
        // The first item is left unchanged
        for(int i=1; i<locations.size(); i++) {
            locations.get(i).setEnabled(select);
        }
        // Rebinds every row. Unlike toggleLocation, it does not call onSelectionChanged.
        notifyDataSetChanged();
    }

    public void removeAt(int position) {
        // A position at or past the end is ignored, and nothing is notified.
        if (locations != null && position < locations.size()) {
            locations.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void insertAt(ItemWeatherLocation item, int position) {
        // A position equal to the size appends to the end.
        if (locations != null && position <= locations.size()) {
            locations.add(position, item);
            notifyItemInserted(position);
        }
    }

    public class EditViewHolder extends RecyclerView.ViewHolder {
        private ImageView blurredBackground;
        private ImageView background;
        private TextView nameText;
        private TextView tempText;
        private TextView timeText;
        /**
         * Public so code outside the adapter can reach the row's background and foreground layers.
         */
        public RelativeLayout backgroundLayer;
        public RelativeLayout foregroundLayer;

        public EditViewHolder(View itemView) {
            super(itemView);
            blurredBackground = (ImageView) itemView.findViewById(R.id.iv_background_blurred_editloc);
            background = (ImageView) itemView.findViewById(R.id.iv_background_editloc);
            nameText = (TextView) itemView.findViewById(R.id.tv_name_editloc);
            // A TextView only runs marquee scrolling while it is selected.
            nameText.setSelected(true);
            timeText = (TextView) itemView.findViewById(R.id.tv_time_editloc);
            tempText = (TextView) itemView.findViewById(R.id.tv_temp_editloc);
            backgroundLayer = (RelativeLayout) itemView.findViewById(R.id.view_background);
            foregroundLayer = (RelativeLayout) itemView.findViewById(R.id.view_foreground);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<ItemWeatherLocation> getLocations() {
        return locations;
    }

    /**
     * Receives header long presses, row taps with their current index, and selection changes after
     * each toggle.
     */
    public interface EditListener {
        void onHeaderClick();
        void onItemClick(ItemWeatherLocation location, int index);
        void onSelectionChanged(ArrayList<ItemWeatherLocation> locations, boolean hasSelected);
    }
}
