/*
 * Places hourly weather icons over a chart as RecyclerView rows. Each bound row is sized to the
 * caller's width and height. Its icon's top margin is the y of the chart point at the same
 * position. Every row's left margin is the x of the first point. Until setPoints supplies a
 * non-empty list, binding leaves the rows untouched.
 */
package com.dallavan.weatherapp.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.models.ForecastSummary;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.List;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {
    private static final String TAG = HourlyAdapter.class.getSimpleName();
    private Context context;
    /**
     * Set to the caller's list by the constructor, and used without a copy.
     */
    private List<ForecastSummary> items = null;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private ArrayList<PointF> points = new ArrayList<>();

    public HourlyAdapter(Context context, List<ForecastSummary> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public HourlyAdapter.HourlyViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final HourlyAdapter.HourlyViewHolder viewHolder, final int position) {
        bindItem(viewHolder, position);
    }

    // Create View Holder
    public HourlyViewHolder newViewHolder(ViewGroup mainGroup, int viewType) {
        // Inflate View
        View itemView = LayoutInflater.from(mainGroup.getContext()).inflate(R.layout.item_hourly, mainGroup, false);
        return new HourlyViewHolder(itemView);
    }

    public void bindItem(HourlyViewHolder viewHolder, int position) {
        // Read before the points check, so position must be valid for items even when there are no
        // points.
        ForecastSummary item = items.get(position);
        if (points.size() > 0) {
            Logger.debugValues(TAG, itemWidth, itemHeight);
            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            // Needs a point for every position, so the points list must be at least as long as
            // items.
            PointF point = points.get(position);
            Logger.debugValues(TAG, point);

            // Load icon
            LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams)viewHolder.icon.getLayoutParams();
            // No offset is subtracted here, so the icon's top edge sits at the point. The cast
            // drops the fraction, turning 37.8 into 37.
            int topMargin = (int) point.y;
            // Every row uses the x of the first point, so all icons get the same left inset.
            margin.setMargins((int) points.get(0).x, topMargin, 0, 0);
            viewHolder.icon.setLayoutParams(margin);
            // With a null or empty URL, a recycled holder keeps its previous icon.
            if (item.getIconUrl() != null && !item.getIconUrl().isEmpty()) {
                WeatherUtils.loadIcon(context, viewHolder.icon, item.getIconUrl());
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        public HourlyViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_hourly_weather_icon);
        }
    }

    public void setWidth(int width) {
        this.itemWidth = width;
    }

    public void setPoints(ArrayList<PointF> points) {
        // Keeps the caller's list itself. Later changes to it show up on the next bind. Nothing is
        // notified here.
        this.points = points;
    }

    public void setHeight(int height) {
        this.itemHeight = height;
    }
}
