/*
 * Countdown that plays the app's raw alarm sound as a ringtone on every tick, so the sound repeats
 * until the timer finishes or is cancelled; finishing does nothing further.
 */
package ru.pelvivio.clicktovpn;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;

class RingtoneCountDownTimer extends CountDownTimer {
    final ExtendSessionDialogActivity activity;

    RingtoneCountDownTimer(ExtendSessionDialogActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Builds an android.resource URI from the package name and the raw resource id, and a new
        // Ringtone is looked up on each tick.
        Uri notification = Uri.parse("android.resource://" + activity.getPackageName()
                + "/" + R.raw.alarm);
        Ringtone r = RingtoneManager.getRingtone(activity, notification);
        r.play();
    }

    @Override
    public void onFinish() {
    }
}
