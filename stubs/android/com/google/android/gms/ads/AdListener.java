// Stand-in for Google Mobile Ads (not served by any registry): callback told when an ad request fails.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
