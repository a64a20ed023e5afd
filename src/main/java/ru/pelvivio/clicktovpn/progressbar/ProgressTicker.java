/*
 * Background loop that, until the bar's running flag clears, posts an update, sleeps 10 ms and
 * advances progress by one.
 */
package ru.pelvivio.clicktovpn.progressbar;

import java.util.concurrent.TimeUnit;

class ProgressTicker implements Runnable {
    final CircleProgressBar bar;

    ProgressTicker(CircleProgressBar bar) {
        this.bar = bar;
    }

    @Override
    public void run() {
        while (bar.progress <= 100 && bar.running) {
            bar.handler.post(new ProgressUpdater(this));
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bar.progress++;
            // Wraps 100 back to 0, so a full sweep of 101 steps takes just over a second.
            if (bar.progress == 101) bar.progress = 0;
        }
    }
}
