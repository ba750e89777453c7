/*
 * Holds one chart column's range: index, low and high temperature, time and description text, a
 * drawn x/y, a label y and an optional icon. It is a plain mutable holder; only setIcon has a side
 * effect.
 */
package com.dallavan.weatherapp.customviews.chart;

import android.graphics.Bitmap;

public class ChartColumn {
    /**
     * A column built with the no-arg constructor keeps index -1, a low of Integer.MIN_VALUE and a
     * high of Integer.MAX_VALUE until the setters fill them.
     */
    private int index = -1;
    private int lowTemp = Integer.MIN_VALUE;
    private int highTemp = Integer.MAX_VALUE;
    private String time = "";
    private String description = "";
    private float x = 0;
    private float y = 0;
    private float labelY = 0;
    private Bitmap icon = null;

    public ChartColumn() {
    }

    public ChartColumn(int index, int lowTemp, int highTemp, String time, String description) {
        this.index = index;
        this.lowTemp = lowTemp;
        this.highTemp = highTemp;
        this.time = time;
        this.description = description;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        // The bitmap held before is recycled and then replaced. Because recycleBitmap always
        // returns null, the field is cleared even when recycling throws, and the old bitmap must
        // not be used afterwards.
        this.icon = BitmapUtils.recycleBitmap(this.icon);
        this.icon = icon;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(int lowTemp) {
        this.lowTemp = lowTemp;
    }

    public int getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(int highTemp) {
        this.highTemp = highTemp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public float getLabelY() {
        return labelY;
    }

    public void setLabelY(float labelY) {
        this.labelY = labelY;
    }
}
