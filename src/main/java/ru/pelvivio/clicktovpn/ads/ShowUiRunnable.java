package ru.pelvivio.clicktovpn.ads;

/**
 * Posted to the UI thread; reconnects with the waiter's presenter and activity.
 */
class ShowUiRunnable implements Runnable {
    final ActivityWaiter waiter;


    ShowUiRunnable(ActivityWaiter activityWaiter) {
        waiter = activityWaiter;
    }

    @Override
    public void run() {
        waiter.manager.connectVpn(waiter.activity);
    }
}
