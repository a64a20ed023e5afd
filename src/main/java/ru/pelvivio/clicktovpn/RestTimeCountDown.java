/*
 * Drives the session time limit as a one-second-interval countdown. Each tick stores and
 * broadcasts the formatted remaining time through VpnTimer.setRestTime. When time runs out, it
 * reports zero and stops the VPN with TIME_OFF. The warningSent array is created fresh by
 * TimerStarter for every countdown, so the debug-mode warning fires at most once per session.
 */
package ru.pelvivio.clicktovpn;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.core.OVPNService;
import ru.pelvivio.clicktovpn.core.StopReason;

class RestTimeCountDown extends CountDownTimer {
    final TimerStarter owner;
    final boolean[] warningSent;

    RestTimeCountDown(final TimerStarter owner, final long millisInFuture, final long countDownInterval, final boolean[] warningSent) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.warningSent = warningSent;
    }

    @Override
    public void onFinish() {
        final String restTime = owner.timeManager.formatDuration(0);
        owner.timeManager.setRestTime(restTime, 0);
        OVPNService.sendStopIntent(StopReason.TIME_OFF);
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        final String restTime = owner.timeManager.formatDuration(millisUntilFinished);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        owner.timeManager.setRestTime(restTime, seconds);

        // Fires once, when the remaining time first drops below WARNING_MILLIS (five minutes), and
        // only in debug mode; setting the shared flag keeps later ticks from repeating it.
        if (AppPreferences.isDebugMode() && !warningSent[0] && millisUntilFinished < VpnTimer.WARNING_MILLIS) {
            warningSent[0] = true;

            owner.timeManager.notifyTimeExceeded();
        }
    }
}
