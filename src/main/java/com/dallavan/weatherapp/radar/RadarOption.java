/*
 * Holds one map layer choice. The key is the overlay name the radar page receives, title and icon
 * resource label it in the option grid, and selected drives the adapter's highlight.
 */
package com.dallavan.weatherapp.radar;

public class RadarOption {

    /**
     * These defaults never survive, since the only constructor sets every field.
     */
    private int id = -1;
    private String key = "";
    private String title = "";
    private int iconRes = -1;
    private boolean selected = false;

    public RadarOption(int id, String key, String title, int iconRes, boolean selected) {
        this.key = key;
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
