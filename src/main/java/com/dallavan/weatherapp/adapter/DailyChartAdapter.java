/*
 * Lays out the day icons of a daily chart as RecyclerView rows. Each bound row is resized to the
 * width and height given by the caller. Its icon gets a top margin taken from the chart point at
 * the same position, and the icon image is then loaded from that day's forecast. setWidth,
 * setHeight and setPoints must be called before binding does anything. There must be at least as
 * many points as forecast days.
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
import com.dallavan.weatherapp.customviews.chart.DailyChart;
import com.dallavan.weatherapp.models.ForecastDay;
import com.tplay.local.weatherpro.R;

import java.util.ArrayList;
import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter<DailyChartAdapter.DailyViewHolder> {
    private static final String TAG = DailyChartAdapter.class.getSimpleName();
    private final Context context;
    private List<ForecastDay> items = new ArrayList<>();
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Shared by every row and only ever raised. It starts at DailyChart.iconSize and grows to a
     * measured icon height whenever that height is larger, so later rows use the larger offset
     * too.
     */
    private int chartOffset = DailyChart.iconSize;
    /**
     * Indexed by adapter position, so points.get(position) belongs to items.get(position).
     */
    private ArrayList<PointF> points = new ArrayList<>();
    /**
     * Collects the top margin of every bind and is never reset. Rebinding and scrolling keep
     * appending to it.
     */
    String positionTrail = "";

    public DailyChartAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public DailyChartAdapter.DailyViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final DailyChartAdapter.DailyViewHolder viewHolder, final int position) {
        bindItem(viewHolder, position);
    }

    class DailyViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        public DailyViewHolder(final View itemView) {
            super(itemView);
            Logger.debug(TAG, "desired:w=" + itemWidth + "_h=" + itemHeight);
            icon = (ImageView) itemView.findViewById(R.id.iv_daily);
        }
    }

    // Create View Holder
    public DailyViewHolder newViewHolder(ViewGroup mainGroup, int viewType) {
        // Inflate View
        View itemView = LayoutInflater.from(mainGroup.getContext()).inflate(R.layout.item_daily, mainGroup, false);
        return new DailyViewHolder(itemView);
    }

    public void bindItem(DailyViewHolder viewHolder, int position) {
        Logger.debug(TAG, "size1=" + items.size() + "_size2=" + points.size());
        // With no points yet, the row keeps its inflated size and no icon is loaded.
        if (points.size() > 0) {
            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            PointF point = points.get(position);
            Logger.debugValues(TAG, point);

            // Load icon
            if(chartOffset < viewHolder.icon.getHeight()) {
                chartOffset = viewHolder.icon.getHeight();
            }
            LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams)viewHolder.icon.getLayoutParams();
            // Subtracting the offset lifts the icon above its point. With point.y = 120 and
            // chartOffset = 40, the margin is 80. If y is below the offset, the margin goes
            // negative.
            int topMargin = (int) point.y - chartOffset;
            margin.setMargins(0, topMargin, 0, 0);
            viewHolder.icon.setLayoutParams(margin);
            positionTrail += topMargin + "_";
            // The trail is logged only when the last position is bound.
            if (position == points.size() - 1) {
                Logger.debug("positionxxx", positionTrail);
            }
            ForecastDay forecast = items.get(position);
            // With a null or empty URL, a recycled holder keeps whatever icon it showed before.
            if (forecast.getIconUrl() != null && !forecast.getIconUrl().isEmpty()) {
                WeatherUtils.loadIcon(context, viewHolder.icon, forecast.getIconUrl());
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setWidth(int width) {
        this.itemWidth = width;
    }
    public void setHeight(int height) {
        this.itemHeight = height;
    }
    /**
     * Copies the given points into this adapter's own list, so later changes to the caller's list
     * do not reach it. Nothing is notified here.
     */
    public void setPoints(ArrayList<PointF> points) {
        this.points.clear();
        this.points.addAll(points);
    }
}
