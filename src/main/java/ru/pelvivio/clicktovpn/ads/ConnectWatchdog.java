/*
 * Counts down while a connection attempt runs and logs the remaining seconds on each tick; if the
 * timer runs out, it tells the view to disconnect and shows a server-not-responding dialog. The
 * same object listens to that dialog, so choosing yes starts a new connection through the
 * presenter, while no or cancel only closes it. The presenter's view must be an Activity, because
 * it is cast to one both to build the dialog and to reconnect.
 */
package ru.pelvivio.clicktovpn.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.log.Logger;

class ConnectWatchdog extends ConnectionTimer {
    private AlertDialog dialog;
    final InterstitialAdPresenter manager;

    ConnectWatchdog(InterstitialAdPresenter adsManager, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        manager = adsManager;
    }

    private void showConnectingDialog() {
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder((Activity) manager.view);

        alertDlgBuilder.setTitle(App.getAppContext().getString(R.string.server_not_responding_label) + ". " + App.getAppContext().getString(R.string.dialog_title_internet_problem));
        alertDlgBuilder.setMessage(R.string.dialog_msg_serv_not_responding);

        alertDlgBuilder.setNegativeButton(android.R.string.no, this);
        alertDlgBuilder.setPositiveButton(android.R.string.yes, this);
        alertDlgBuilder.setOnCancelListener(this);

        dialog = alertDlgBuilder.show();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancel only dismisses the dialog; it neither reconnects nor restarts the timer.
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any other button only dismisses the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            manager.connectVpn((Activity) manager.view);
        }
    }

    @Override
    public void onFinish() {
        manager.view.disconnect(false);

        showConnectingDialog();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // toSeconds truncates, so 4999 ms logs as 4.
        long sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

        Logger.debugIf("VPNConnectionWatchDog", "TIME SPEND FOR CONNECTING > " + sec);
    }

}
