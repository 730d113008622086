// Stand-in for the ad SDK's InterstitialAd (there is no ad server here): no ad is ever loaded,
// each request fails at once with a network error and isLoaded stays false.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
