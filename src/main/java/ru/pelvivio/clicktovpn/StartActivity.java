package ru.pelvivio.clicktovpn;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.core.NetworkUtils;
import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Splash screen. It checks connectivity and then runs StartupTask; with no network it opens the
 * Wi-Fi settings dialog and closes.
 */
public class StartActivity extends android.support.v7.app.AppCompatActivity {
		
	static final String logTag = StartActivity.class.getSimpleName();

    protected ProgressBar progressBar;
	protected TextView statusText;
	private AsyncTask<Void, String, Void> checkTask;
	private final String stateIdle = "0";
	private final String stateConnecting = "1";
	private final String stateConnected = "2";
	private final String stateError = "3";
	private final String showUuidDebugAction = "SHOW_UUID_FOR_DEBUG";
		
	private void checkNetworkAndStart() {
		// An already connected VPN counts as online even when the plain internet check fails.
		if (VpnStateManager.isConnected() || NetworkUtils.hasInternetAccess()) {
			checkTask = new StartupTask(this);
			checkTask.execute();
		} else {
			startActivity(new Intent(this, GoToNetSettingsDialogActivity.class));
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());		
		setContentView(R.layout.activity_start);
		
		// binds the annotated view fields
		butterknife.ButterKnife.bind(this);
		
		progressBar.setVisibility(View.VISIBLE);
		statusText.setText(R.string.progress_loading);

        // A stored code below VERSION_CODE wipes preferences and the API cache. The new
        // code is saved last, so an interrupted wipe repeats on the next launch.
        if (Constants.VERSION_CODE > AppPreferences.getVersionCode()) {
            AppPreferences.clearPreferences();
            ApiClient.invalidateCache();
            AppPreferences.setVersionCode(Constants.VERSION_CODE);
        }

        // reports conversion tracking stats
        com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", false);
	}
	
	@Override 
	protected void onDestroy() {		
		super.onDestroy();
		Logger.debugIf(logTag, "onDestroy");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so returning to this screen starts a new task.
		checkNetworkAndStart();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		
		// Cancels with interruption, so leaving the screen abandons the check.
		if (checkTask != null && !checkTask.isCancelled()) {
			checkTask.cancel(true);
		}
		Logger.debugIf(logTag, "onStop");
	}
}
