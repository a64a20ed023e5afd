/*
 * Copies the bar's counter into the widget's progress on the handler's thread, reading it when
 * run.
 */
package ru.pelvivio.clicktovpn.progressbar;

class ProgressUpdater implements Runnable {
    final ProgressTicker ticker;

    ProgressUpdater(ProgressTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void run() {
        ticker.bar.setProgress(ticker.bar.progress);
    }
}
