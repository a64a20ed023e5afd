/*
 * Receives the server's reply to a rest-traffic update sent by TrafficManager.sendStatistics. A
 * successful response replaces the owner's device record through applyDeviceInfo. A failure is
 * only logged, and the locally tracked remainder stays as it was.
 */
package ru.pelvivio.clicktovpn;

import retrofit.Response;
import retrofit.Retrofit;

import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;

class TrafficUpdateCallback implements retrofit.Callback<MobileDeviceInfo> {

    final TrafficManager owner;

    TrafficUpdateCallback(final TrafficManager owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(final Response<MobileDeviceInfo> response, Retrofit retrofit) {
        // Non-success responses are ignored, leaving the local record unchanged.
        if (response.isSuccess()) {
            final MobileDeviceInfo body = response.body();
            owner.applyDeviceInfo(body);

            Logger.debug(TrafficManager.TAG, "Traffic info successfully updated. Bytes Rest:" + response.body().bytesRest);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        Logger.errorWithThrowable(TrafficManager.TAG, "Error update traffic info on server side: " + t.getMessage(), t);
    }
}
