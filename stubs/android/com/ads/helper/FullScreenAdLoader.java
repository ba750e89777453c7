// Stand-in for the ad helper library (not served by any registry): interstitial loader; requests never fill, so nothing is ever shown.
package com.ads.helper;

import android.content.Context;

public class FullScreenAdLoader {
    private final Context context;
    private boolean enabled = true;
    private String adUnitId;
    private boolean debug;
    private boolean autoShow;
    private boolean preload;
    private boolean loaded;

    private FullScreenAdLoader(Context context) {
        this.context = context;
    }

    public static FullScreenAdLoader with(Context context) {
        return new FullScreenAdLoader(context);
    }

    public FullScreenAdLoader setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public FullScreenAdLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public FullScreenAdLoader setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public FullScreenAdLoader setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
        return this;
    }

    public FullScreenAdLoader setPreload(boolean preload) {
        this.preload = preload;
        return this;
    }

    public void load() {
        // The request never fills, so no ad becomes available (and auto-show has nothing to show).
        loaded = false;
    }

    public void show() {
        if (enabled && loaded) {
            // Unreachable here: no ad is ever loaded.
            loaded = false;
        }
    }
}
