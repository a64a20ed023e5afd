package ru.pelvivio.clicktovpn;

import com.google.android.gms.ads.d_2;

class AdDisplayRunnable implements Runnable {
    final MainActivity activity;
    final d_2 ad;
    AdDisplayRunnable(MainActivity activity, d_2 ad) {
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    public void run() {
        // adView may already be gone by the time this runs, so the ad is dropped then.
        if(activity.adView!=null) {
            activity.adView.a(ad);
        }
    }
}
