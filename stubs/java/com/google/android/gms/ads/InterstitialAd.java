/*
 * Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads is not served here): only what
 * PresenterImpl calls. There is no ad network: loadAd marks an ad loaded, show() uses it up and
 * shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
