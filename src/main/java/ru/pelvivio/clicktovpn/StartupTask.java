/*
 * Startup work for the launch screen. When no VPN session is active or in progress, it obtains the
 * device UUID, initialises the API client, fetches the server list and each server's config,
 * stores a selected server and loads the traffic manager's initial state, reporting each step as a
 * progress code. Afterwards it opens InfoActivity or MainActivity and finishes the start activity.
 * The AsyncTask overrides only delegate to the named methods.
 */
package ru.pelvivio.clicktovpn;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Toast;

import retrofit.Response;

import java.io.IOException;
import java.util.List;

import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.ServerInfo;

class StartupTask extends AsyncTask<Void, String, Void> {
    final StartActivity activity;
    StartupTask(StartActivity activity) {
        this.activity = activity;
    }

    protected Void runStartup(Void... params) {
        // When a VPN session is connected, connecting or waiting for an ad, all work is skipped
        // and the task goes straight to the next screen.
        if (!VpnStateManager.isConnected() && !VpnStateManager.isConnecting() && !VpnStateManager.isRetrievingInterstitialAd()) {
            publishProgress("1");//Obtaining device UUID
            DeviceIdentifier.getDeviceUuid();
            publishProgress("1");

            ApiClient.init(false);
            publishProgress("3");//Obtaining servers info

            Response<List<ServerInfo>> result = null;
            try {
                // Runs synchronously on the background thread. An IOException leaves result null,
                // and the per-server config step is then skipped.
                result = ApiClient.getService().getServers().execute();
            } catch (IOException e) {
                if (Looper.myLooper() == null) Looper.prepare();
                Logger.errorWithThrowable(StartActivity.logTag, "Unable to get servers info", e);
            }
            if (result != null && result.body() != null) {
                for (ServerInfo s : result.body()) {
                    try {
                        // The response is not kept here. A failure for one server is logged and
                        // the loop moves on to the next server.
                        ApiClient.getService().getVpnConfig(s.countryCode, s.configFile).execute();
                    } catch (IOException e) {
                        Logger.errorWithThrowable(StartActivity.logTag, "Unable to get server config file for country:" + s.countryCode + "; file:" + s.configFile, e);
                    }
                }
            }

            // Called for its side effect of storing a server to begin with, off the main thread.
            AppPreferences.getSelectedServer();

            publishProgress("2");//Initialize TrafficManager
            TrafficManager.getInstance().fetchInitialState();
        }

        return null;
    }

    /**
     * Runs on the UI thread after the background work has ended.
     */
    protected void showNextScreen(Void result) {
        super.onPostExecute(result);
        Intent i;
        // The info screen, marked with the action ON_START_APP, is shown only while the preference
        // allows it and no VPN is connected.
        if (AppPreferences.isShowStartInfo() && !VpnStateManager.isConnected()) {
            i = new Intent(activity, InfoActivity.class);
            i.setAction("ON_START_APP");
        } else {
            i = new Intent(activity, MainActivity.class);
        }

        activity.startActivity(i);
        activity.finish();
    }

    protected void updateProgress(String... values) {
        super.onProgressUpdate(values);
        int progress;
        // Codes are remapped to step numbers: "2" becomes 3 (traffic manager) and "3" becomes 2
        // (servers info). runStartup publishes them in the order 1, 1, 3, 2, so the steps show as
        // 1, 1, 2, 3.
        switch (values[0]) {
            case "0":
                progress = 0;
                break;
            case "1":
                progress = 1;
                break;
            case "2":
                progress = 3;
                break;
            case "3":
                progress = 2;
                break;
            case "SHOW_UUID_FOR_DEBUG":
                progress = 4;
                break;
            default:
                // Unknown codes map to -1 and leave the status text unchanged.
                progress = -1;
        }
        switch (progress) {
            case 0:
                activity.statusText.setText(R.string.waitFewSeconds);
                break;
            case 1:
                activity.statusText.setText(R.string.obtainingDevUUID);
                break;
            case 2:
                activity.statusText.setText(R.string.obtainingVpnServersInfo);
                break;
            case 3:
                activity.statusText.setText(R.string.startingUpTrafficManager);
                break;
            // Expects the UUID text as the second progress value, then falls into default, which
            // only breaks.
            case 4:
                String uuid = values[1];
                Toast.makeText(activity, "Device UUID:" + uuid, Toast.LENGTH_LONG).show();

            default:
                break;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runStartup(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showNextScreen(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        updateProgress(values);
    }
}
