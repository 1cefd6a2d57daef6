// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served here): fetches no ad; show() only logs its ad unit.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Only logs, where the real one displays a loaded ad.
     */
    public void show() {
        Log.i("InterstitialAd", "shown: " + adUnitId);
    }
}
