// Stand-in for the ad helper library (not served by any registry): banner loader; banners never fill, so the container stays empty and hidden.
package com.ads.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

public class BannerAdLoader {
    private final ViewGroup container;

    private BannerAdLoader(ViewGroup container) {
        this.container = container;
    }

    public static BannerAdLoader with(Context context, ViewGroup container) {
        return new BannerAdLoader(container);
    }

    public BannerAdLoader setAdSize(AdSize adSize) {
        return this;
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
        // No banner is ever served: nothing is added and the slot takes no space.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
