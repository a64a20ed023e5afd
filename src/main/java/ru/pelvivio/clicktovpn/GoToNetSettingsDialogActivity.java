package ru.pelvivio.clicktovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Offers the system Wi-Fi settings when no network is available. It closes itself after any answer
 * or cancel.
 */
public class GoToNetSettingsDialogActivity extends Activity implements AlertDialog.OnCancelListener, DialogInterface.OnClickListener {

	private AlertDialog dialog;
	
	private void showNetSettingsDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name)+". "+getString(R.string.go_net_title));
		builder.setMessage(R.string.go_net_message);
		builder.setNegativeButton(android.R.string.no, this);
		builder.setPositiveButton(android.R.string.yes, this);
		builder.setOnCancelListener(this);
		
		dialog = builder.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which==DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
		finish();		
	}

    @Override
    protected void onResume() {
            super.onResume();
            // Shown on each resume and dismissed in onStop, keeping the dialog tied to the visible
            // activity.
            showNetSettingsDialog();
    }

    @Override
    protected void onStop() {
            super.onStop();
            if (dialog != null) dialog.dismiss();
    }
}
