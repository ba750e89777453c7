// Stand-in for Google Places (not served by any registry): builds the place picker Intent and reads its result extras.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    private static final String ACTION = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final int STATUS_INTERNAL_ERROR = 8;

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * In this stub the activity is ignored and nothing is ever thrown. The real builder throws
         * the declared exceptions when Play services is missing or needs an update.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION);
            intent.setPackage(GMS_PACKAGE);
            intent.putExtra("mode", mode);
            return intent;
        }
    }

    public static Place getPlace(Context context, Intent data) {
        data = data != null ? data : new Intent();
        CharSequence name = data.getCharSequenceExtra("place_name");
        CharSequence address = data.getCharSequenceExtra("place_address");
        double lat = data.getDoubleExtra("place_lat", 0d);
        double lng = data.getDoubleExtra("place_lng", 0d);
        return new Place(name, address, new LatLng(lat, lng));
    }

    public static Status getStatus(Context context, Intent data) {
        data = data != null ? data : new Intent();
        int code = data.getIntExtra("status_code", STATUS_INTERNAL_ERROR);
        String message = data.getStringExtra("status_message");
        return new Status(code, message);
    }
}
