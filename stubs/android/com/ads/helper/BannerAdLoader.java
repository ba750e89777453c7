// Stand-in for the ad helper library (not served by any registry): banner loader; banners never fill, so the container stays empty and hidden.
package com.ads.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

public class BannerAdLoader {
    private final Context context;
    private final ViewGroup container;
    private AdSize adSize;
    private String adUnitId;

    private BannerAdLoader(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    public static BannerAdLoader with(Context context, ViewGroup container) {
        return new BannerAdLoader(context, container);
    }

    public BannerAdLoader setAdSize(AdSize adSize) {
        this.adSize = adSize;
        return this;
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public void load() {
        // No banner is ever served: nothing is added and the slot takes no space.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
