/*
 * Forwards the ad SDK's close event to InterstitialAdPresenter.onInterstitialClosed, which grants
 * the ad's traffic and then connects or renews the session.
 */
package ru.pelvivio.clicktovpn.ads;

import com.google.android.gms.ads.AdListener;

/**
 * Tells the presenter when the interstitial ad has been closed.
 */
class AdClosedListener extends AdListener {
    final InterstitialAdPresenter manager;

    AdClosedListener(InterstitialAdPresenter adsManager) {
        manager = adsManager;
    }

    @Override
    public void onAdClosed() {
        manager.onInterstitialClosed();
    }
}
