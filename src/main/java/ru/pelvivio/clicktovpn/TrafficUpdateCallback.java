package ru.pelvivio.clicktovpn;

import c.av;
import c.aw;

import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;

class TrafficUpdateCallback implements c.i<MobileDeviceInfo> {

    final TrafficManager owner2;

    TrafficUpdateCallback(final TrafficManager owner2) {
        this.owner2 = owner2;
    }

    @Override
    public void a(final av<MobileDeviceInfo> response, aw rawResponse) {
        if (response.a()) {
            final MobileDeviceInfo body = response.b();
            owner2.applyDeviceInfo(body);

            Logger.debug(TrafficManager.TAG, "Traffic info successfully updated. Bytes Rest:" + response.b().bytesRest);
        }
    }

    @Override
    public void a(Throwable t) {
        Logger.errorWithThrowable(TrafficManager.TAG, "Error update traffic info on server side: " + t.getMessage(), t);
    }
}
