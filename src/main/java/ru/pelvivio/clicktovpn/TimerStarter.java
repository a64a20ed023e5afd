/*
 * Runnable that (re)starts the session countdown, posted to VpnTimer's handler so the timer is
 * created on that handler's thread.
 */
package ru.pelvivio.clicktovpn;

class TimerStarter implements Runnable {

    final VpnTimer timeManager;

    TimerStarter(final VpnTimer timeManager) {
        this.timeManager = timeManager;
    }

    @Override
    public void run() {
        // Any running countdown is cancelled first so two timers never update the remaining time
        // at once.
        timeManager.stopCountdown();

        final boolean[] warningSent = {false};

        timeManager.restTimer = new RestTimeCountDown(this, VpnTimer.SESSION_LIMIT_MILLIS, 1000, warningSent);
        timeManager.restTimer.start();
    }

}
