// Stand-in for the ad SDK's AdListener (there is no ad server here): the callbacks the editor
// overrides, each empty.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void D() {
    }

    public void V() {
    }

    public void W() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
