package ru.pelvivio.clicktovpn;

import com.google.android.gms.ads.AdRequest;

class AdDisplayRunnable implements Runnable {
    final MainActivity activity;
    final AdRequest ad;
    AdDisplayRunnable(MainActivity activity, AdRequest ad) {
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    public void run() {
        // adView may already be gone by the time this runs, so the ad is dropped then.
        if(activity.adView!=null) {
            activity.adView.loadAd(ad);
        }
    }
}
