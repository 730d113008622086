// Stand-in for the ad SDK's AdListener (there is no ad server here): the callbacks the editor
// overrides, each empty.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
