package ru.pelvivio.clicktovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.pelvivio.clicktovpn.core.OVPNService;
import ru.pelvivio.clicktovpn.core.StopReason;

/**
 * Yes/no confirmation shown as its own activity. Only the positive button sends the stop intent;
 * every other outcome just closes it.
 */
public class DisconnectOVPNDialogActivity extends Activity
        implements AlertDialog.OnCancelListener, DialogInterface.OnClickListener {

    private AlertDialog confirmDialog;

    private void showConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name) + ". " + getString(R.string.ask_title));
        builder.setMessage(R.string.ask_message);
        builder.setNegativeButton(android.R.string.no, this);
        builder.setPositiveButton(android.R.string.yes, this);
        builder.setOnCancelListener(this);

        confirmDialog = builder.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            OVPNService.sendStopIntent(StopReason.USER_REQUEST);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume and dismissed in onStop, so the dialog stays tied to the visible
        // activity.
        showConfirmDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (confirmDialog != null) confirmDialog.dismiss();
    }
}
