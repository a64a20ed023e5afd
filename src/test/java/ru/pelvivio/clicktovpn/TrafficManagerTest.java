/*
 * Feeds byte totals straight into the TrafficManager singleton and checks what it sends to
 * ApiStandIn. The totals are cumulative: each call counts the growth since the previous total, and
 * the remainder is pushed to the API only once enough has gathered. Reaching zero starts
 * OVPNService with a stop action and marks the trial as used up.
 */
package ru.pelvivio.clicktovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.pelvivio.clicktovpn.core.OVPNService;
import ru.pelvivio.clicktovpn.core.StopReason;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;
import standin.ApiStandIn;

public class TrafficManagerTest extends HostedTest {
    /**
     * This is the shared singleton, so its state carries over between tests unless loadState
     * resets it.
     */
    private final TrafficManager trafficManager = TrafficManager.getInstance();

    @Before
    public void loadState() {
        // Counters are cleared before the initial device state is fetched, so every test starts
        // from the 2000 MB default.
        trafficManager.resetCounters();
        trafficManager.fetchInitialState();
    }

    @Test
    public void statisticsReachTheApiOnceTheThresholdIsPassed() {
        trafficManager.onTrafficCounted(400 * 1024, 100 * 1024);
        // The condition is always false, so this only waits 500 ms to show that 500 KiB in all
        // sends nothing yet.
        host.runUntil(() -> false, 500);
        assertEquals(2000 * MEGABYTE, bytesRestInTheApi(), 0);

        trafficManager.onTrafficCounted(800 * 1024, 300 * 1024);
        // The second call's totals replace the first: 800 + 300 KiB means 1100 KiB used in all,
        // which is now enough to be sent.
        assertTrue(host.runUntil(() -> bytesRestInTheApi() == 2000 * MEGABYTE - 1100 * 1024, 5000));
    }

    @Test
    public void aLowerTotalCountsNoTraffic() {
        trafficManager.onTrafficCounted(400 * 1024, 400 * 1024);
        // A total lower than the last becomes the new base. So 800 KiB, then 200 KiB counting
        // nothing, then 800 KiB adding 600 KiB gives 1400 KiB.
        trafficManager.onTrafficCounted(100 * 1024, 100 * 1024);
        trafficManager.onTrafficCounted(500 * 1024, 300 * 1024);

        assertTrue(host.runUntil(() -> bytesRestInTheApi() == 2000 * MEGABYTE - 1400 * 1024, 5000));
    }

    @Test
    public void atZeroTheVpnStopsAndTheApiLearnsTheTrialIsUsedUp() {
        MobileDeviceInfo device = new MobileDeviceInfo(DeviceIdentifier.getDeviceUuid());
        device.bytesRest = 1000d;
        trafficManager.applyDeviceInfo(device);

        trafficManager.onTrafficCounted(2000, 0);
        // A total of 2000 bytes against 1000 left has not yet started any service; the stop only
        // follows the next count.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        trafficManager.onTrafficCounted(4000, 0);

        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OVPNService.ACTION_STOP_SERVICE, stop.getAction());
        // The stop reason travels in an extra keyed by the action name itself.
        assertEquals(StopReason.TRAFFIC_OFF, stop.getSerializableExtra(OVPNService.ACTION_STOP_SERVICE));
        assertTrue(host.runUntil(() -> ApiStandIn.device(uuid()).get("isTrialTrafficExceeded").getAsBoolean(), 5000));
        assertEquals(0, bytesRestInTheApi(), 0);
    }

    private static double bytesRestInTheApi() {
        return ApiStandIn.device(uuid()).get("bytesRest").getAsDouble();
    }
}
