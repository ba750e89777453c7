// Stand-in for the ad helper library (not served by any registry): interstitial loader; requests never fill, so nothing is ever shown.
package com.ads.helper;

import android.content.Context;

public class FullScreenAdLoader {

    public static FullScreenAdLoader with(Context context) {
        return new FullScreenAdLoader();
    }

    public FullScreenAdLoader setEnabled(boolean enabled) {
        return this;
    }

    public FullScreenAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    public FullScreenAdLoader setDebug(boolean debug) {
        return this;
    }

    public FullScreenAdLoader setAutoShow(boolean autoShow) {
        return this;
    }

    public FullScreenAdLoader setPreload(boolean preload) {
        return this;
    }

    public void load() {
        // The request never fills, so no ad becomes available (and auto-show has nothing to show).
    }

    public void show() {
        // No ad is ever loaded, so there is nothing to show.
    }
}
