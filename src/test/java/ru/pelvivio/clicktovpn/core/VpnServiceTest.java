/*
 * Exercises OVPNService end to end through the shared host: connecting, the tun it builds, the
 * notification, traffic accounting, disconnecting, changing server, pausing and network changes.
 * Most tests start from connect and then poll with runUntil until the service, VpnStateManager,
 * ShadowVpnServiceBuilder.lastEstablished or ApiStandIn show the expected result. A fresh tun is
 * detected by comparing lastEstablished with the one saved before the action. Two tests build
 * OVPNService or ManagementThread directly, to check a tun failure and an early stop without a
 * connection.
 */
package ru.pelvivio.clicktovpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import ru.pelvivio.clicktovpn.ChooseServerActivity;
import ru.pelvivio.clicktovpn.DisconnectOVPNDialogActivity;
import ru.pelvivio.clicktovpn.HostedTest;
import ru.pelvivio.clicktovpn.MainActivity;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.VpnStateManager;
import standin.ApiStandIn;
import standin.ShadowVpnServiceBuilder;

public class VpnServiceTest extends HostedTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectSetsUpTheTunnelShowsItAndReportsIt() {
        connect();

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(Collections.singletonList("10.9.0.6/30"), tun.addresses);
        assertEquals(Collections.singletonList("10.9.0.1"), tun.dnsServers);
        assertFalse(tun.routes.isEmpty());
        Subnet local = NetworkUtils.getActiveSubnet();
        // With the default preference, no route may contain the active local subnet, so local
        // traffic stays outside the tunnel; a null subnet means there is nothing to keep out.
        for (String route : tun.routes) {
            String[] parts = route.split("/");
            IpSubnet routed = new IpSubnet(new Subnet(parts[0], Integer.parseInt(parts[1])), true);
            assertTrue(local == null || !routed.containsNet(new IpSubnet(local, true)));
        }
        // The notification text names the server and the state.
        assertTrue(host.runUntil(() -> notificationText().equals("ClickToVPN. Netherlands - Connected"), 5000));
        // Its first action opens the disconnect dialog instead of disconnecting at once.
        Intent action = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        assertEquals(DisconnectOVPNDialogActivity.class.getName(), action.getComponent().getClassName());
        // CONNECT must appear in the history of reported actions that ApiStandIn keeps.
        assertTrue(host.runUntil(() -> reported("CONNECT"), 10000));
    }

    @Test
    public void withTheLocalNetworkInsideTheTunnelTakesEveryRoute() {
        // With this preference off, the tun carries the single default route.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_exclude_vpn", false).commit();
        connect();

        assertEquals(Collections.singletonList("0.0.0.0/0"), ShadowVpnServiceBuilder.lastEstablished.routes);
    }

    @Test
    public void byteCountsLowerTheTrafficLeftOnScreenAndInTheApi() {
        MainActivity main = connect();

        // Byte counts from the running connection bring the on-screen MB below the fresh 2000 and
        // the API value below 2000 MB.
        assertTrue(host.runUntil(() -> bytesRestOnScreen(main) < 2000, 10000));
        assertTrue(host.runUntil(() -> ApiStandIn.device(uuid()).get("bytesRest").getAsDouble() < 2000 * MEGABYTE, 5000));
    }

    @Test
    public void atZeroTrafficTheVpnStops() throws Exception {
        // Only one MB is left, so the connection's own traffic uses it up within the wait.
        storeDevice(MEGABYTE);
        connect();

        assertTrue(host.runUntil(() -> host.service() == null, 15000));
        assertTrue(VpnStateManager.isDisconnected());
        assertTrue(host.runUntil(() -> ApiStandIn.device(uuid()).get("isTrialTrafficExceeded").getAsBoolean(), 5000));
    }

    @Test
    public void disconnectAnsweredYesEndsTheProcessAndReportsIt() {
        MainActivity main = connect();

        main.findViewById(R.id.net_connect_button).performClick();
        // While connected, the connect button first asks through DisconnectOVPNDialogActivity.
        assertTrue(host.runUntil(() -> host.top() instanceof DisconnectOVPNDialogActivity, 5000));
        answerYes();

        assertTrue(host.runUntil(() -> host.service() == null, 5000));
        assertTrue(VpnStateManager.isDisconnected());
        // No child process of the test JVM may still be alive, so the process the connection
        // started must have ended.
        assertTrue(host.runUntil(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive), 5000));
        assertTrue(host.runUntil(() -> reported("DISCONNECT"), 10000));
    }

    @Test
    public void changingTheServerWhileConnectedRemakesTheConnectionThere() {
        MainActivity main = connect();

        main.findViewById(R.id.net_change_server_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChooseServerActivity, 5000));
        // Picking the first server while connected must stop the running service and connect
        // again.
        shadowOf(((ChooseServerActivity) host.top()).getListView()).performItemClick(0);

        assertTrue(host.runUntil(() -> host.service() == null, 10000));
        assertTrue(host.runUntil(() -> VpnStateManager.isConnected()
                && ShadowVpnServiceBuilder.lastEstablished.dnsServers.equals(Collections.singletonList("10.8.0.1")), 20000));
    }

    @Test
    public void pauseAndResumeActionsGoThroughTheManagementSocket() {
        connect();
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;

        app.startService(new Intent(app, OVPNService.class).setAction(OVPNService.ACTION_PAUSE));
        // step lets the pause intent be handled before the pause reason and the notification are
        // read.
        host.step();
        assertEquals(PauseReason.USER_PAUSE, service().manager.getPauseReason());
        assertEquals("Paused", notificationText());

        app.startService(new Intent(app, OVPNService.class).setAction(OVPNService.ACTION_RESUME));
        // Resuming counts only once a tun other than the paused one is up and the state is
        // connected again.
        assertTrue(host.runUntil(() -> ShadowVpnServiceBuilder.lastEstablished != tun && VpnStateManager.isConnected(), 15000));
        assertEquals(null, service().manager.getPauseReason());
    }

    @Test
    public void twentySecondsWithoutNetworkPauseTheVpnAndItsReturnResumesIt() {
        connect();
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // The current network is broadcast first, so the loss that follows is a change from a
        // known connected network.
        networkChange(network);
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;

        networkChange(null);
        // After 19 seconds without a network the connection is still unpaused; the 20th second
        // brings the NO_NETWORK pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(null, service().manager.getPauseReason());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PauseReason.NO_NETWORK, service().manager.getPauseReason());

        networkChange(network);
        // When the network returns, the connection resumes on a new tun.
        assertTrue(host.runUntil(() -> ShadowVpnServiceBuilder.lastEstablished != tun && VpnStateManager.isConnected(), 15000));
    }

    @Test
    public void aSwitchOfNetworkTellsOpenVpn() {
        connect();
        // Mobile comes first and then Wi-Fi, so the second broadcast is a real switch of network
        // type that must yield a new tun.
        networkChange(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;

        networkChange(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(host.runUntil(() -> ShadowVpnServiceBuilder.lastEstablished != tun && VpnStateManager.isConnected(), 15000));
        assertNotSame(tun, ShadowVpnServiceBuilder.lastEstablished);
    }

    @Test
    @Config(shadows = ShadowFailingBuilder.class)
    public void aTunFailureWithoutAMessageDisconnects() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_exclude_vpn", false).commit();
        OVPNService service = Robolectric.buildService(OVPNService.class).create().get();
        // The builder is created first. establishTun then meets the exception from
        // ShadowFailingBuilder, which has no message, and must return null and leave the state
        // disconnected instead of throwing.
        service.getVpnBuilder();

        assertNull(service.establishTun());
        assertTrue(VpnStateManager.isDisconnected());
    }

    /** A tun that fails to open with an exception that carries no message. */
    @Implements(VpnService.Builder.class)
    public static class ShadowFailingBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() {
            throw new IllegalStateException();
        }
    }

    @Test
    public void aStopBeforeOpenVpnConnectsEndsTheManagementThread() throws InterruptedException {
        OVPNService service = Robolectric.buildService(OVPNService.class).create().get();
        ManagementThread thread = new ManagementThread(service, "test");
        assertTrue(thread.prepare(service));
        thread.startManagement();

        // shutdown before any OpenVPN side has connected must end the thread; join waits at most 5
        // seconds for that.
        thread.shutdown();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private OVPNService service() {
        return (OVPNService) host.service();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void networkChange(NetworkInfo network) {
        // Sets the active network on the ConnectivityManager shadow, broadcasts
        // CONNECTIVITY_ACTION, and idles the main looper so the receivers run before the caller
        // goes on.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Reads the notification posted with id 1.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText() {
        Notification notification = notification();
        // A missing notification reads as an empty string, so the polling lambdas can compare
        // without a null check.
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static double bytesRestOnScreen(MainActivity main) {
        String text = main.<ru.pelvivio.clicktovpn.progressbar.CircleProgressWithText>findViewById(R.id.traffic_counter_progress).getText();
        // Takes the number before the space, so 1234.0 MB parses as 1234.0.
        return Double.parseDouble(text.split(" ")[0]);
    }

    private static boolean reported(String action) {
        List<com.google.gson.JsonObject> history = ApiStandIn.history();
        // True once any history entry's action equals the given one.
        return history.stream().anyMatch(entry -> entry.get("action").getAsString().equals(action));
    }
}
