/*
 * Run on a background thread, this asks the view to disconnect, waits for the VPN state to report
 * disconnected, then hands a ReconnectRunnable to the activity's UI thread so that the reconnect
 * runs there.
 */
package ru.pelvivio.clicktovpn.ads;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.VpnStateManager;
import ru.pelvivio.clicktovpn.log.Logger;

class ActivityWaiter implements Runnable {
    final InterstitialAdPresenter manager;
    final Activity activity;
    private int retriesLeft;


    ActivityWaiter(InterstitialAdPresenter adsManager, Activity connectActivity) {
        manager = adsManager;
        activity = connectActivity;
        retriesLeft = 20;
    }

    @Override
    public void run() {
        manager.view.disconnect(false);

        try {
            // poll the state every 200 ms, at most 20 times
            while (0 < retriesLeft--) {
                // Twenty polls of 200 ms give up after about 4 seconds even if the state never
                // changes; an interrupt during any sleep jumps to the catch and skips the
                // reconnect.
                TimeUnit.MILLISECONDS.sleep(200);
                Logger.debug("LOOP WAIT", "Waiting ");
                if (VpnStateManager.isDisconnected()) {
                    break;
                }
            }

            TimeUnit.MILLISECONDS.sleep(300);

            activity.runOnUiThread(new ReconnectRunnable(this));

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
