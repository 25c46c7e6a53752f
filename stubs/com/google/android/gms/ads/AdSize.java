package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize: only the smart banner size that the app asks for.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
