/*
 * Base for tests that run the whole app on an AndroidHost. ApiClient's client and cache and the
 * VPN state are static, so they are cleared before each test and would otherwise carry over. After
 * each test, a running service is stopped and the looper is drained. The helpers start the app to
 * MainActivity, connect, seed a device record through the real ApiService calls, and answer
 * dialogs.
 */
package ru.pelvivio.clicktovpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;

import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.core.OVPNService;
import ru.pelvivio.clicktovpn.core.StopReason;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;
import standin.AndroidHost;

/**
 * Runs the app on its host with the API stand-in, as a new process each test, and stops a VPN
 * that a test left running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    /**
     * 1048576 bytes, for byte counts asserted in megabytes.
     */
    protected static final double MEGABYTE = 1024 * 1024;
    protected AndroidHost host;

    @Before
    public void newProcess() throws Exception {
        for (String name : new String[]{"cache", "service"}) {
            Field field = ApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields take a null target in Field.set.
            field.set(null, null);
        }
        VpnStateManager.setState(ConnectionState.DISCONNECTED);
        host = new AndroidHost();
    }

    @After
    public void stopVpn() throws InterruptedException {
        if (host.service() != null) {
            OVPNService.sendStopIntent(StopReason.USER_REQUEST);
            // Waits up to 10 s for the service to be gone.
            host.runUntil(() -> host.service() == null, 10000);
        }
        // the answers of requests under way reach this process, not the next one; nothing new starts
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A start after the first run, with the info screen turned off. */
    protected MainActivity startToMain() {
        AppPreferences.setVersionCode(6);
        AppPreferences.setShowStartInfo(false);
        host.launch();
        // Fails the test if MainActivity is not on top within 20 s.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
        return (MainActivity) host.top();
    }

    protected MainActivity connect() {
        MainActivity main = startToMain();
        main.vpnConnectButton.performClick();
        assertTrue(host.runUntil(VpnStateManager::isConnected, 20000));
        return main;
    }

    /** Stores this device on the API with the given bytes left, as the app reports them. */
    protected static void storeDevice(double bytesRest) throws IOException {
        MobileDeviceInfo device = new MobileDeviceInfo(DeviceIdentifier.getDeviceUuid());
        // The device is created first, then updated with bytesRest; both are blocking calls.
        ApiClient.getService().postMobileDevice(device).execute();
        device.bytesRest = bytesRest;
        ApiClient.getService().updateRestBytes(device).execute();
    }

    protected static void answerYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String uuid() {
        return DeviceIdentifier.getDeviceUuid().uuid;
    }
}
