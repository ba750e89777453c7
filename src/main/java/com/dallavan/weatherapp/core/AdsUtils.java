package com.dallavan.weatherapp.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.tplay.local.weatherpro.R;

/**
 * Offers the ad-free version of the app.
 */
public class AdsUtils {

    /**
     * Shows the offer with the given message; accepting opens the app's store page.
     */
    public static void showRemoveAdsPromo(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WeatherUtils.rateApp(activity);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
