package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's listener of an interstitial ad.
 */
public abstract class AdListener {
    /**
     * Only two of the SDK listener's callbacks exist here.
     */
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
