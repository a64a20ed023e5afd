/*
 * Loads the application settings on its own thread: it runs the blocking HTTP call, fills in
 * defaults for missing traffic fields, converts megabytes to bytes and writes the results into the
 * owning TrafficManager's package-visible fields. TrafficManager.fetchInitialState starts this
 * thread and joins it before loading device info. That order matters because applyDeviceInfo reads
 * adsTrafficBytes. Any exception is only logged, so the owner's fields keep whatever values they
 * held before.
 */
package ru.pelvivio.clicktovpn;

import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.AppSettings;

class AppSettingsLoader extends Thread {
    final TrafficManager owner;
    final retrofit.Call<AppSettings> call;

    AppSettingsLoader(final TrafficManager owner, final retrofit.Call<AppSettings> call) {
        super();
        this.owner = owner;
        this.call = call;
    }

    @Override
    public void run() {
        try {
            // execute() blocks until the response arrives, which is why this runs on a separate
            // thread; a Retrofit Call can be executed only once, so each loader needs a fresh
            // call.
            final retrofit.Response<AppSettings> resp = call.execute();
            final AppSettings body = resp.body();
            if (body == null) {
                throw new IllegalStateException("BODY return NULL");
            }

            if (body.freeTrafficMegabytes == null) {
                Logger.warnIf(TrafficManager.TAG, "AppSettings freeTrafficBytes field is null. Set up default value 2000MB");
                body.freeTrafficMegabytes = 2000d;
            }

            if (body.adsTrafficMegabytes == null) {
                Logger.warnIf(TrafficManager.TAG, "AppSettings adsTrafficMegabytes field is null. Set up default value 500MB");
                body.adsTrafficMegabytes = 500d;
            }

            if (body.remainingTrafficMegaBytesToShowWarningBeforeTrafficExceeds == null) {
                Logger.warnIf(TrafficManager.TAG, "AppSettings remainingTrafficMegaBytesToShowWarningBeforeTrafficExceeds field is null. Set up default value 50MB");
                body.remainingTrafficMegaBytesToShowWarningBeforeTrafficExceeds = 50d;
            }

            Logger.debugIf(TrafficManager.TAG, "Loaded AppSettings: " + body);

            // Each size is multiplied by 1024 * 1024; for example, the 2000 MB default becomes
            // 2,097,152,000 bytes.
            owner.freeTrafficBytes = body.freeTrafficMegabytes * 1024 * 1024;
            owner.adsTrafficBytes = body.adsTrafficMegabytes * 1024 * 1024;
            owner.warningThresholdBytes = body.remainingTrafficMegaBytesToShowWarningBeforeTrafficExceeds * 1024 * 1024;
            owner.updateThresholdBytes = body.updateTrafficInfoThresholdMegaBytes * 1024L * 1024L;
        } catch (final Exception e) {
            Logger.errorWithThrowable(TrafficManager.TAG, "Can't retrieve app settings", e);
        }
    }
}
