/*
 * Lets the main screen talk to one object for its lifecycle, buttons and ads;
 * InterstitialAdPresenter implements it. In that class, loadInterstitialAd must run before any
 * method that shows the ad, and the screen gets state updates only between onStart and onStop.
 */
package ru.pelvivio.clicktovpn.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

/**
 * Drives the main screen: what it shows, its buttons, and the ads that pay for traffic once the
 * trial is used up.
 */
public interface AdController {
    void loadInterstitialAd(Activity activity);

    /**
     * The ad request that the screen's banner loads.
     */
    AdRequest getAdRequest();

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onConnectClick(Activity activity);

    void openServerChooser(Activity activity);

    /**
     * Called when the selected server changed.
     */
    void onServerChanged(Activity activity);

    void scheduleAdWait();

    void showSysErrorDialog(Activity activity);
}
