/*
 * Requests Google Mobile Ads native ads and shows the one that arrives inside a caller-supplied
 * FrameLayout. loadAds checks a static switch and hands off to requestAds, which builds an
 * AdLoader for app-install ads, content ads or both. The loader is keyed by an ad unit id read
 * from a string resource. When an ad arrives, its listener inflates a layout chosen by useMedia,
 * binds the ad's assets through the matching populate method, and then swaps that view into the
 * frame. Video starts muted, and load failures leave the frame as it was.
 */
package com.dallavan.weatherapp.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.tplay.local.weatherpro.R;

import java.util.List;

public class NativeAdLoader {
    /**
     * Static switch read by loadAds; while it is false, loadAds requests nothing.
     */
    private static boolean adsEnabled = true;

    /**
     * Exceptions thrown while building and starting the request are printed and swallowed. The
     * listeners run later, when the ad arrives, so exceptions thrown there are not caught by this
     * try.
     */
    public static void loadAds(Context context, FrameLayout adFrame,
                               boolean loadAppInstall,
                               boolean loadContent,
                               boolean useMedia) {
        if (adsEnabled) {
            try {
                requestAds(context, adFrame, loadAppInstall, loadContent, useMedia);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers each asset view with the ad view, fills it from the ad, hides optional assets the
     * ad lacks, and only then attaches the ad with setNativeAd. Every id looked up here must exist
     * in both install layouts, because the results are used without null checks.
     */
    private static void populateAppInstallAd(NativeAppInstallAd adData,
                                             NativeAppInstallAdView adView) {
        VideoController videoController = adData.getVideoController();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(adData.getHeadline());
        ((TextView) adView.getBodyView()).setText(adData.getBody());
        ((Button) adView.getCallToActionView()).setText(adData.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(adData.getIcon().getDrawable());

        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = adView.findViewById(R.id.appinstall_image);

        // With video, the media view is registered and the static image is hidden; otherwise the
        // image view is registered, the media view is hidden, and only the first image is shown.
        // An empty or null image list leaves the image view blank.
        if (videoController.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = adData.getImages();
            if (images != null && images.size() > 0) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // Missing optional assets use INVISIBLE rather than GONE, so they keep their space and the
        // layout does not shift between ads.
        if (adData.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(adData.getPrice());
        }

        if (adData.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(adData.getStore());
        }

        // The rating arrives as a Double and is narrowed to the float that RatingBar takes.
        if (adData.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(adData.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(adData);
    }

    /**
     * Same pattern as the app-install binder, without a video branch. The logo is optional and is
     * hidden when the ad has none, while headline, body, call to action and advertiser are always
     * set.
     */
    private static void populateContentAd(NativeContentAd adData,
                                          NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(adData.getHeadline());
        ((TextView) adView.getBodyView()).setText(adData.getBody());
        ((TextView) adView.getCallToActionView()).setText(adData.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(adData.getAdvertiser());

        List<NativeAd.Image> images = adData.getImages();
        if (images != null && images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        NativeAd.Image logo = adData.getLogo();
        if (logo == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(adData);
    }

    /**
     * Does nothing when both flags are false. The inflater and parameters are final because the
     * anonymous listeners capture them and use them later, when an ad arrives.
     */
    private static void requestAds(final Context context, final FrameLayout adFrame,
                                   boolean loadAppInstall,
                                   boolean loadContent,
                                   final boolean useMedia) {
        if (loadAppInstall || loadContent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(
                    context, context.getString(R.string.native_advanced_admob));

            if (loadAppInstall) {
                adLoaderBuilder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd adData) {
                        // The layout is inflated without a parent, and removeAllViews runs before
                        // addView so the frame holds only the newest ad. If both ad types are
                        // requested, whichever listener fires last decides what the frame shows.
                        FrameLayout frame = adFrame;
                        NativeAppInstallAdView adView;
                        // useMedia only selects the layout. Both layouts are bound by the same
                        // populate method, so they must share its view ids.
                        if (useMedia) {
                            adView = (NativeAppInstallAdView)
                                    inflater.inflate(R.layout.my_ad_app_install, null);
                        } else {
                            adView = (NativeAppInstallAdView)
                                    inflater.inflate(R.layout.my_ad_app_install_no_img, null);
                        }
                        populateAppInstallAd(adData, adView);
                        frame.removeAllViews();
                        frame.addView(adView);
                    }
                });
            }

            if (loadContent) {
                adLoaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd adData) {
                        FrameLayout frame = adFrame;
                        NativeContentAdView adView;
                        if (useMedia) {
                            adView = (NativeContentAdView)
                                    inflater.inflate(R.layout.my_ad_content, null);
                        } else {
                            adView = (NativeContentAdView)
                                    inflater.inflate(R.layout.my_ad_content_no_img, null);
                        }
                        populateContentAd(adData, adView);
                        frame.removeAllViews();
                        frame.addView(adView);
                    }
                });
            }

            // The video options must be attached to the builder before build() for muted start to
            // apply.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            adLoaderBuilder.withNativeAdOptions(nativeAdOptions);

            // The empty failure callback means a failed request changes nothing on screen; the
            // frame keeps whatever it held before.
            AdLoader loader = adLoaderBuilder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Load failures are ignored
                }
            }).build();

            // loadAd returns at once; results come back through the listeners registered above.
            loader.loadAd(new AdRequest.Builder().build());
        }
    }
}
