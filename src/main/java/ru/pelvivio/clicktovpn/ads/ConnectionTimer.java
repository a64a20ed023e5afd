/*
 * Joins a countdown timer with dialog cancel and click listeners, so one subclass object can serve
 * as the listener for its own dialog.
 */
package ru.pelvivio.clicktovpn.ads;

import android.content.DialogInterface;
import android.os.CountDownTimer;

abstract class ConnectionTimer extends CountDownTimer implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    public ConnectionTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
