package ru.pelvivio.clicktovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import ru.pelvivio.clicktovpn.ads.AdController;

/**
 * Asks whether to continue the session while a ringtone timer runs. It registers itself in App so
 * it can be closed from elsewhere.
 */
public class ExtendSessionDialogActivity extends Activity implements AlertDialog.OnCancelListener, DialogInterface.OnClickListener {

    private AlertDialog dialog;
    private CountDownTimer countDownTimer;


    private void showExtendDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name) + ". " + getString(R.string.continue_session_title));
        builder.setMessage(R.string.continue_session_message);
        builder.setNegativeButton(android.R.string.no, this);
        builder.setPositiveButton(android.R.string.yes, this);
        builder.setOnCancelListener(this);
        dialog = builder.show();
        // Only the buttons or back close it, not a tap outside.
        dialog.setCanceledOnTouchOutside(false);

        App.setExtendSessionDialog(this);
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Yes acts on the main screen's last state. If the screen is destroyed it is started anew
        // with the extend action; if hidden, it is brought to the front with that action; if
        // visible, the ad wait is scheduled directly.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent startIntent = new Intent(this, MainActivity.class);
            startIntent.setAction("EXTEND_SESSION_ACTION");
            if (App.isDestroyed()) {
                startActivity(startIntent);
            } else if (App.isHidden()) {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(startIntent);
            } else {
                AdController controller = App.getVpnController();
                controller.scheduleAdWait();
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs 4.5 s in total, with 1.2 s between ticks.
        long interval = 4500L;
        countDownTimer = new RingtoneCountDownTimer(this, interval, 1200);
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so App stops referring to this destroyed activity.
        App.setExtendSessionDialog(null);
        cancelCountDown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showExtendDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dialog != null) dialog.dismiss();
    }
}
