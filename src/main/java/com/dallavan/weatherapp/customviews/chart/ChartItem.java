/*
 * Holds one point of the hourly chart. HourlyChart writes x and y in computePositions from index
 * and temperature, then draws the time label, a dot and the temperature text at that spot.
 */
package com.dallavan.weatherapp.customviews.chart;

import android.graphics.Bitmap;

/*
  - represents hourly data (time + temperature)
*/
public class ChartItem {
    /**
     * The index picks the column, with x = xOffset + index * columnWidth, so it can differ from
     * the item's position in the list.
     */
    private int index = -1;
    /**
     * This stays Integer.MIN_VALUE until set, and HourlyChart folds every item's temperature into
     * its min and max.
     */
    private int temperature = Integer.MIN_VALUE;
    private String timeLabel = "";
    private String description = "";
    private float x = 0;
    private float y = 0;
    private Bitmap icon = null;

    public ChartItem() {
    }

    public ChartItem(int index, int temp, String time, String description) {
        this.index = index;
        this.temperature = temp;
        this.timeLabel = time;
        this.description = description;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        // The previous bitmap is recycled first; recycleBitmap returns null, so the field is
        // cleared even when recycling fails.
        this.icon = BitmapUtils.recycleBitmap(this.icon);
        this.icon = icon;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public void setTimeLabel(String time) {
        this.timeLabel = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
