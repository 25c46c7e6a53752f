package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: the open and close events of an interstitial.
 */
public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
