/*
 * Sends one connection event (the action with its server and location names) to the API after a
 * short wait, on its own thread. It sleeps 3 s, or 6 s when delayed with ApiClient.init(true)
 * called between the two pauses. It then builds a ConnectionHistory from the device UUID, the
 * selected server's country code and a description of the active network, sends it on this thread
 * and logs whether a body came back.
 */
package ru.pelvivio.clicktovpn.core;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.AppPreferences;
import ru.pelvivio.clicktovpn.DeviceIdentifier;
import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.ConnectionHistory;

class ConnectionHistoryThread extends Thread {

    final OVPNService service;

    final boolean delayed;

    final String serverName;
    final String locationName;
    final ConnectionHistory.Action action;

    ConnectionHistoryThread(OVPNService service, boolean delayed, String serverName, String locationName, ConnectionHistory.Action action){
        super();
        this.service = service;
        this.delayed = delayed;
        this.serverName = serverName;
        this.locationName = locationName;
        this.action = action;
    }

    @Override
    public void run() {

            try {

                // When delayed, the client is initialised after the first 3 s pause, so the
                // request goes out about 6 s after start instead of 3 s.
                if (delayed) {
                    TimeUnit.SECONDS.sleep(3);
                    ApiClient.init(delayed);
                }
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the report is still built and sent below.
                e.printStackTrace();
            }

        try {

            String deviceId = DeviceIdentifier.getDeviceUuid().uuid;

            // The country code comes from the server selected now, not from the serverName passed
            // to the constructor.
            String countryCode = AppPreferences.getSelectedServer().countryCode;

            ConnectionHistory param = new ConnectionHistory(deviceId, serverName,
                    locationName, countryCode,
                    NetworkUtils.describeActiveNetwork(), action);
            // The call runs on this thread and blocks it until it ends; an IOException from it is
            // logged by the catch below, and nothing is retried.
            ConnectionHistory result =
                    ApiClient.getService()
                            .sendConnectionHistory(param).execute()
                                .body();
            // An error status comes with no body: the history was not taken.
            if (result != null) {
                Logger.debugIf(OVPNService.TAG, "Connection history successfully send; Action: " + action);
            } else {
                Logger.warnIf(OVPNService.TAG, "Connection history was refused; Action: " + action, true);
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(OVPNService.TAG, "Unable to send connection history", e);
        }
    }
}
