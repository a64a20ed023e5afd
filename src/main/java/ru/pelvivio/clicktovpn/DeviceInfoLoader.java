/*
 * Looks up this device's server record on a worker thread, identified by the UUID baked into the
 * call. If a record comes back, it is applied and the remaining traffic is broadcast. Otherwise it
 * falls back to owner.fetchDeviceInfo, which registers the device on this same thread. An
 * IOException is logged and leaves the owner's state unchanged.
 */
package ru.pelvivio.clicktovpn;

import java.io.IOException;

import ru.pelvivio.clicktovpn.api.ApiService;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;

class DeviceInfoLoader implements Runnable {
    final TrafficManager owner;
    final retrofit.Call<MobileDeviceInfo> call;
    final ApiService api;

    DeviceInfoLoader(final TrafficManager owner, final retrofit.Call<MobileDeviceInfo> call, final ApiService api) {
        this.owner = owner;
        this.call = call;
        this.api = api;
    }

    @Override
    public void run() {
        try {
            final retrofit.Response<MobileDeviceInfo> resp = call.execute();
            final MobileDeviceInfo body = resp.body();
            if (body != null) {
                owner.applyDeviceInfo(body);

                owner.sendRestTraffic();
            } else {
                // A null body means no record was returned, so the device is created through a
                // POST instead.
                owner.fetchDeviceInfo(api);
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TrafficManager.TAG, "Can't retrieve mobile device info", e);
        }
    }
}
