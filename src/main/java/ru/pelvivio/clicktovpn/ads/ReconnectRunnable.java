/*
 * Calls connectVpn on the ActivityWaiter's presenter with the waiter's activity, which remakes a
 * live connection on a newly chosen server.
 */
package ru.pelvivio.clicktovpn.ads;

/**
 * Posted to the UI thread; reconnects with the waiter's presenter and activity.
 */
class ReconnectRunnable implements Runnable {
    final ActivityWaiter waiter;


    ReconnectRunnable(ActivityWaiter activityWaiter) {
        waiter = activityWaiter;
    }

    @Override
    public void run() {
        waiter.manager.connectVpn(waiter.activity);
    }
}
