/*
 * Runnable that loads the stored ad request into the activity's adView, and does nothing if the
 * activity has no adView when it runs.
 */
package ru.pelvivio.clicktovpn;

import com.google.android.gms.ads.AdRequest;

class AdDisplayRunnable implements Runnable {
    final MainActivity activity;
    final AdRequest adRequest;
    AdDisplayRunnable(MainActivity activity, AdRequest adRequest) {
        this.activity = activity;
        this.adRequest = adRequest;
    }

    @Override
    public void run() {
        if(activity.adView!=null) {
            activity.adView.loadAd(adRequest);
        }
    }
}
