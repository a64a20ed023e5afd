/*
 * Singleton that tracks the VPN traffic allowance and broadcasts traffic state to registered
 * handlers. fetchInitialState loads settings and then the device record, which holds bytesRest.
 * After that, onTrafficCounted receives cumulative byte totals, subtracts the growth from
 * bytesRest, and sends the remainder to the server every updateThresholdBytes. Server replies
 * arrive through TrafficUpdateCallback and replace deviceInfo via applyDeviceInfo. When bytesRest
 * reaches zero, the statistics are flushed and the VPN is stopped. UI updates use message codes 2
 * (speed), 3 (rest traffic), 5 (warning) and 6 (totals).
 */
package ru.pelvivio.clicktovpn;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.Locale;

import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.api.ApiService;
import ru.pelvivio.clicktovpn.core.OVPNService;
import ru.pelvivio.clicktovpn.core.StopReason;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.AppSettings;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;

public class TrafficManager extends MessageBroadcaster {

    static final String TAG = App.getAppContext().getString(R.string.TrafficManager_TAG);
    private static final TrafficManager INSTANCE = new TrafficManager();
    /**
     * These byte limits are set by AppSettingsLoader and stay null until the settings load
     * succeeds.
     */
    Double freeTrafficBytes;
    Double adsTrafficBytes;
    Double warningThresholdBytes;
    Long updateThresholdBytes;
    /**
     * Combined download and upload bytes counted since statistics were last sent to the server,
     * compared against updateThresholdBytes.
     */
    private long bytesSinceUpdate = 0;

    /**
     * 0 - totalDownload in bytes
     * 1 - totalUpload in bytes
     * 2 - diffDownload  in bytes
     * 3 - diffUpload in bytes
     */
    long[] byteCounters = {0, 0, 0, 0};

    private MobileDeviceInfo deviceInfo;
    private boolean warningSent = false;
    CountDownTimer countdownTimer;

    /**
     * Bound to the main looper, so scheduled updates run on the UI thread no matter which thread
     * reports traffic.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public TrafficManager() {
        super(3);
    }

    /**
     * Scales a count to the largest unit below it, with a base of 1024 for bytes or 1000 for bits.
     * For example, 1536 bytes gives exp 1, letter 'K' and "1.5 KB", while the same 1536 as bits is
     * 12288, giving "12.3 kbit". Values below the base are printed unscaled, and the decimal
     * separator follows the default locale.
     */
    private static final String formatBytes(final long bytesCount, final boolean format8) {
        String result;

        final long mult = (format8) ? 8 : 1;
        final int tf = (format8) ? 1000 : 1024;
        final String unitSymbol = (format8) ? "bit" : "B";
        final String letters = (format8) ? "kMGTPE" : "KMGTPE";

        if (bytesCount * mult < tf) {
            result = (bytesCount * mult) + " " + unitSymbol;
        } else {
            final int exp = (int) (Math.log(bytesCount * mult) / Math.log(tf));
            final String pre = letters.charAt(exp - 1) + "";
            result = (format8) ?
                    String.format(Locale.getDefault(), "%.1f %sbit", bytesCount * mult / Math.pow(tf, exp), pre) :
                    String.format(Locale.getDefault(), "%.1f %sB", bytesCount * mult / Math.pow(tf, exp), pre)
            ;
        }

        return result;
    }

    /**
     * Registers this device with a blocking POST that carries its UUID and current locale, so it
     * must be called off the main thread. On a non-null reply it applies the record and broadcasts
     * the remaining traffic.
     */
    void fetchDeviceInfo(final ApiService api) {
        final MobileDeviceInfo.DeviceUUID deviceUUID = DeviceIdentifier.getDeviceUuid();

        if (App.getAppContext().getResources().getConfiguration().locale != null) {
            deviceUUID.locale = App.getAppContext().getResources().getConfiguration().locale.toString();
        }

        final MobileDeviceInfo deviceInfo = new MobileDeviceInfo(deviceUUID);
        try {
            final retrofit.Response<MobileDeviceInfo> response = api.postMobileDevice(deviceInfo).execute();
            final MobileDeviceInfo body = response.body();
            if (body != null) {
                applyDeviceInfo(body);

                sendRestTraffic();
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Error create mobile device info", e);
        }
    }

    /**
     * Replaces the local record wholesale. The server's trial flag is persisted when present. If
     * the trial has been used up while the VPN is disconnected, the remaining traffic is reset to
     * the ad-granted allowance.
     */
    void applyDeviceInfo(final MobileDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        if (deviceInfo.isTrialTrafficExceeded != null) {
            AppPreferences.setTrialTrafficExceeded(deviceInfo.isTrialTrafficExceeded);
        }

        if (AppPreferences.isTrialTrafficExceeded() && VpnStateManager.isDisconnected()) {
            this.deviceInfo.bytesRest = adsTrafficBytes;
        }
    }

    void notifySpeed(final long[] bytes) {
        final long totalDown = bytes[0];
        final long totalUp = bytes[1];
        final long diffDown = bytes[2];
        final long diffUp = bytes[3];

        // The period difference is halved before it is shown as a per-second bit rate, and it
        // follows the formatted total.
        final String sd = String.format("%2$s/s %1$s", formatBytes(totalDown, false), formatBytes(diffDown / 2, true));
        final String su = String.format("%2$s/s %1$s", formatBytes(totalUp, false), formatBytes(diffUp / 2, true));


        final Message message = new Message();
        message.what = 2;
        final Bundle bundle = new Bundle();
        bundle.putString("UP_STATE", su);
        bundle.putString("DOWN_STATE", sd);
        message.setData(bundle);
        broadcast(message);
    }

    public static final TrafficManager getInstance() {
        return INSTANCE;
    }

    void notifyTotals(final long[] bytes) {
        final long totalDown = bytes[0];
        final long totalUp = bytes[1];
        final long diffDown = bytes[2];
        final long diffUp = bytes[3];

        final String text = String.format(
                App.getAppContext().getString(R.string.speed_up_down_str_tpl)
                , formatBytes(totalDown, false)
                , formatBytes(diffDown / 2, true)
                , formatBytes(totalUp, false)
                , formatBytes(diffUp / 2, true)
        );

        Message message = new Message();
        message.what = 6;
        message.obj = text;
        broadcast(message);
    }

    /**
     * When the remaining traffic is at or below zero, it is clamped to 0 and sent to the server
     * before the stop intent goes out. The true return value tells onTrafficCounted to skip all
     * accounting for this sample.
     */
    private boolean checkTrafficLimit() {
        boolean limitReached = false;

        Logger.debug(TAG, "Bytes rest:" + deviceInfo.bytesRest);
        if (deviceInfo.bytesRest <= 0d) {
            Logger.debug(TAG, "Allowed traffic has exceeded. VPN disconnected.");
            limitReached = true;
            deviceInfo.bytesRest = 0d;
            bytesSinceUpdate = 0;
            sendStatistics();
            OVPNService.sendStopIntent(StopReason.TRAFFIC_OFF);
        }

        return limitReached;
    }

    /**
     * Broadcasts the remaining traffic as raw bytes plus a megabyte text. For example, 5,242,880
     * bytes becomes "5.0" followed by the bytes_str unit. A missing record or a non-positive rest
     * is reported as 0.
     */
    final void sendRestTraffic() {
        final String byteStr = App.getAppContext().getString(R.string.bytes_str);
        String restStr = "0 " + byteStr;
        double restBytes = 0d;

        if (deviceInfo != null && deviceInfo.bytesRest > 0d) {
            restBytes = deviceInfo.bytesRest;
            restStr = String.format("%.1f %s", restBytes / 1024 / 1024, byteStr);
        }

        final Message message = new Message();
        message.what = 3;
        final Bundle bundle = new Bundle(2);
        bundle.putDouble("VPN_REST_TRAFFIC_VALUE", restBytes);
        bundle.putString("VPN_REST_TRAFFIC_TEXT", restStr);
        message.setData(bundle);
        broadcast(message);
    }

    private void notifyTrafficExceeded() {
        final Message message = new Message();
        message.what = 5;
        message.obj = "Reason - Traffic";
        broadcast(message);
        Logger.debugIf(TAG, "Broadcasting traffic exceeding notification");
    }

    private void scheduleDelayedUpdate() {
        handler.post(new DelayedTrafficStart(this));
    }

    final void stopTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Takes cumulative totals rather than deltas. For example, with stored totals of 1000 down and
     * 200 up and new totals of 1500 and 250, the diffs are 500 and 50, and bytesRest drops by 550.
     * A total lower than the stored one yields a zero diff, so bytesRest never grows here.
     */
    public void onTrafficCounted(final long totalDownload, final long totalUpload) {
        if (checkTrafficLimit()) return;

        final long lastDown = byteCounters[0];
        final long lastUp = byteCounters[1];
        final long diffDown = Math.max(0, totalDownload - lastDown);
        final long diffUp = Math.max(0, totalUpload - lastUp);
        byteCounters[2] = diffDown;
        byteCounters[3] = diffUp;

        // The new totals become the baseline for the next call; after resetCounters the first diff
        // equals the full total.
        byteCounters = new long[]{totalDownload, totalUpload, diffDown, diffUp};

        deviceInfo.bytesRest -= diffDown + diffUp;

        if (AppPreferences.isDebugMode() && warningThresholdBytes >= deviceInfo.bytesRest && !warningSent) {
            warningSent = true;
            notifyTrafficExceeded();
        }

        bytesSinceUpdate += diffDown + diffUp;
        // Throttles server updates: with a 10 MB threshold, statistics go out once per roughly 10
        // MB of combined traffic.
        if (bytesSinceUpdate >= updateThresholdBytes) {
            sendStatistics();
            bytesSinceUpdate = 0;
        }

        if (hasHandlers()) {
            // A sample with no new traffic cancels the countdownTimer, while any traffic posts a
            // DelayedTrafficStart to the main handler.
            if (diffDown == 0 && diffUp == 0) {
                stopTimer();
            } else {
                scheduleDelayedUpdate();
            }

            //  update UI components
            notifyTotals(byteCounters);
            notifySpeed(byteCounters);
            sendRestTraffic();
        }
    }

    /**
     * Runs only while the VPN is neither connected, connecting nor retrieving an interstitial ad,
     * so an active session's remaining traffic is not overwritten. Both loaders are joined, so the
     * caller blocks until settings and device info have each finished or failed.
     */
    public final void fetchInitialState() {
        if (!VpnStateManager.isConnected() && !VpnStateManager.isConnecting() && !VpnStateManager.isRetrievingInterstitialAd()) {
            final ApiService api = ApiClient.getService();
//          Step 1 Load app configuration
            final retrofit.Call<AppSettings> appSettingsCall = api.getAppSettings();
            final Thread appSettingsLoader = new AppSettingsLoader(this, appSettingsCall);
            appSettingsLoader.start();
            try {
                // The join guarantees the settings fields are written before step 2, whose
                // applyDeviceInfo may read adsTrafficBytes.
                appSettingsLoader.join();
            } catch (InterruptedException e) {
                Logger.errorWithThrowable(TAG, "Unable to fetch app settings", e);
            }
//          Step 2 Load device information
            final retrofit.Call<MobileDeviceInfo> deviceInfoCall = api.getMobileDevice(DeviceIdentifier.getDeviceUuid().uuid);
            final Thread deviceInfoLoader = new Thread(
                    new DeviceInfoLoader(this, deviceInfoCall, api)
            );
            deviceInfoLoader.start();
            try {
                deviceInfoLoader.join();
            } catch (InterruptedException e) {
                Logger.errorWithThrowable(TAG, "Unable to fetch mobile device info", e);
            }
        }
    }

    public void resetCounters() {
        byteCounters[0] = 0;
        byteCounters[1] = 0;
        byteCounters[2] = 0;
        byteCounters[3] = 0;
    }

    public void sendSpeed() {
        notifySpeed(byteCounters);
    }

    /**
     * Sends the current remainder asynchronously; the server's reply replaces deviceInfo through
     * TrafficUpdateCallback. Nothing is sent before a device record exists.
     */
    public void sendStatistics() {
        Logger.debugIf(TAG, "Sending traffic statistic to server");

        if (deviceInfo != null) {
            final MobileDeviceInfo updateParams = new MobileDeviceInfo();
            updateParams.deviceUUID = DeviceIdentifier.getDeviceUuid();
            updateParams.bytesRest = deviceInfo.bytesRest;

            final ApiService service = ApiClient.getService();

            final retrofit.Call<MobileDeviceInfo> call = service.updateRestBytes(updateParams);
            call.enqueue(new TrafficUpdateCallback(this));
        }
    }

    public void refreshRestTraffic() {
        sendRestTraffic();
    }

    /**
     * Restores the ad-granted allowance and clears warningSent so the low-traffic warning can fire
     * again, then broadcasts the new value and syncs it to the server.
     */
    public void resetTraffic() {
        deviceInfo.bytesRest = adsTrafficBytes;
        warningSent = false;

        sendRestTraffic();
        sendStatistics();
    }

    public Double getAdsTrafficBytes() {
        return adsTrafficBytes;
    }

    public Double getFreeTrafficBytes() {
        return freeTrafficBytes;
    }
}
