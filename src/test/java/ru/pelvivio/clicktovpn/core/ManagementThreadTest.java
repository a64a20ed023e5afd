/*
 * Runs a real ManagementThread on its Unix domain socket, with the test acting as the OpenVPN
 * process on the other end. Setup starts the thread and connects to the socket file in the cache
 * directory. It then copies every line the thread writes into a queue, so each test sends
 * management lines and takes the replies in order. The tests pin the commands sent after a hold,
 * the needok answers that build the tun through ShadowVpnServiceBuilder, when the persist-tun
 * answer asks for a new tun, how a pause keeps a hold unanswered, and how STATE and FATAL lines
 * reach VpnStateManager.
 */
package ru.pelvivio.clicktovpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.ConnectionState;
import ru.pelvivio.clicktovpn.VpnStateManager;
import standin.ShadowVpnServiceBuilder;

/**
 * The test plays OpenVPN's side of the management socket that ManagementThread serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementThreadTest {
    private ManagementThread thread;
    private SocketChannel openVpn;
    /**
     * Filled by the reader thread and drained by reply; the blocking queue hands lines between the
     * two threads and lets reply wait with a timeout.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    @Before
    public void connectToTheManagementSocket() throws Exception {
        OVPNService service = Robolectric.buildService(OVPNService.class).create().get();
        // Setting the preference to false keeps the routes on the tun to exactly those the test
        // sends, which the route assertions rely on.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("pref_exclude_vpn", false).commit();
        thread = new ManagementThread(service, "test");
        service.manager = thread;
        assertTrue(thread.prepare(service));
        thread.startManagement();
        File socket = new File(service.getCacheDir(), "managsocket");
        // toRealPath throws if the socket file is absent, so the file must exist once
        // startManagement returns; the real path also follows any symbolic link in the cache
        // directory path.
        openVpn = SocketChannel.open(UnixDomainSocketAddress.of(socket.toPath().toRealPath()));
        BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(openVpn)));
        // Reading runs on its own thread so that tests can wait with a timeout. The loop ends at
        // end of stream, or when closing the channel in close makes the read fail. The daemon flag
        // keeps it from holding the JVM open.
        Thread readReplies = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) replies.add(line);
            } catch (IOException ignored) {
            }
        });
        readReplies.setDaemon(true);
        readReplies.start();
    }

    @After
    public void close() throws IOException {
        openVpn.close();
    }

    @Test
    public void aHoldIsReleasedWithByteCountsAndStatesAskedFor() throws Exception {
        send(">HOLD:Waiting for hold release:0");

        // After a hold release the thread asks for byte counts every 2 seconds and for state
        // notices, in this order.
        assertEquals("hold release", reply());
        assertEquals("bytecount 2", reply());
        assertEquals("state on", reply());
    }

    @Test
    public void needOkLinesSetUpTheTunnel() throws Exception {
        // Each needok line is answered with its name quoted back. DNS, address and route details
        // are collected until OPENTUN.
        send(">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1");
        assertEquals("needok 'DNSSERVER' ok", reply());
        send(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 10.8.0.5 1500 net30");
        assertEquals("needok 'IFCONFIG' ok", reply());
        // A net30 address with its peer yields /30 and a p2p one yields /31, as the tun addresses
        // below show.
        send(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.1.6 10.8.1.5 1400 p2p");
        assertEquals("needok 'IFCONFIG' ok", reply());
        // Dotted route masks are turned into prefix lengths, and a trailing dev tun0 is accepted
        // as well.
        send(">NEED-OK:Need 'ROUTE' confirmation MSG:10.0.0.0 255.0.0.0 10.8.0.5 dev tun0");
        assertEquals("needok 'ROUTE' ok", reply());
        send(">NEED-OK:Need 'ROUTE' confirmation MSG:172.16.0.0 255.240.0.0 10.8.0.5");
        assertEquals("needok 'ROUTE' ok", reply());
        // A tap request is cancelled. Only tun is opened, and at that point every collected
        // setting lands on the builder.
        send(">NEED-OK:Need 'OPENTUN' confirmation MSG:tap");
        assertEquals("needok 'OPENTUN' cancel", reply());

        send(">NEED-OK:Need 'OPENTUN' confirmation MSG:tun");
        assertEquals("needok 'OPENTUN' ok", reply());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(Arrays.asList("10.8.0.6/30", "10.8.1.6/31"), tun.addresses);
        assertEquals(Arrays.asList("10.8.0.1"), tun.dnsServers);
        assertEquals(Arrays.asList("10.0.0.0/8", "172.16.0.0/12"), tun.routes);
    }

    @Test
    public void theTunIsKeptUnlessANetworkChangeAPingRestartOrAPauseCameFirst() throws Exception {
        String persist = ">NEED-OK:Need 'PERSIST_TUN_ACTION' confirmation MSG:tun0";
        send(persist);
        // With nothing having changed the network, the running tun is kept.
        assertEquals("needok 'PERSIST_TUN_ACTION' NOACTION", reply());

        // A network change sends network-change to OpenVPN and makes only the next persist
        // question ask for a new tun opened before the old one closes.
        thread.notifyNetworkChange(true);
        assertEquals("network-change samenetwork", reply());
        send(persist);
        assertEquals("needok 'PERSIST_TUN_ACTION' OPEN_BEFORE_CLOSE", reply());
        send(persist);
        assertEquals("needok 'PERSIST_TUN_ACTION' NOACTION", reply());

        // A ping-restart reconnect has the same one-time effect. No reply is read here, because
        // the next reply read must be the persist answer.
        send(">STATE:1,RECONNECTING,ping-restart,,");
        send(persist);
        assertEquals("needok 'PERSIST_TUN_ACTION' OPEN_BEFORE_CLOSE", reply());

        // A pending pause reason also triggers it, and the answer clears that reason.
        thread.setPauseReason(PauseReason.NO_NETWORK);
        send(persist);
        assertEquals("needok 'PERSIST_TUN_ACTION' OPEN_BEFORE_CLOSE", reply());
        assertNull(thread.getPauseReason());
    }

    @Test
    public void aPausedConnectionHoldsUntilItIsResumed() throws Exception {
        send(">HOLD:Waiting for hold release:0");
        assertEquals("hold release", reply());
        assertEquals("bytecount 2", reply());
        assertEquals("state on", reply());

        // Pausing sends SIGUSR1, and the hold OpenVPN reports next must go unanswered for 500 ms
        // while the pause lasts.
        thread.pause(PauseReason.USER_PAUSE);
        assertEquals("signal SIGUSR1", reply());
        send(">HOLD:Waiting for hold release:10");
        assertNull(replies.poll(500, TimeUnit.MILLISECONDS));

        // Resuming releases the hold that was left waiting.
        thread.resumeConnection();
        assertEquals("hold release", reply());
    }

    @Test
    public void stateAndFatalLinesMoveTheConnectionState() throws Exception {
        send(">STATE:1,CONNECTED,SUCCESS,10.8.0.6,localhost,1194,,");
        // State changes reach VpnStateManager from the management thread, so waitFor polls instead
        // of checking once.
        assertTrue(waitFor(ConnectionState.CONNECTED));

        send(">FATAL:Cannot open TUN");
        assertTrue(waitFor(ConnectionState.DISCONNECTED));
    }

    /**
     * The thread reads line by line, so every command ends with a newline.
     */
    private void send(String line) throws IOException {
        openVpn.write(ByteBuffer.wrap((line + "\n").getBytes()));
    }

    private String reply() throws InterruptedException {
        // On timeout this returns null, which fails the comparison instead of hanging the test.
        return replies.poll(5, TimeUnit.SECONDS);
    }

    private static boolean waitFor(ConnectionState state) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 seconds, then returns the final comparison.
        for (int i = 0; i < 50 && VpnStateManager.getState() != state; i++) {
            Thread.sleep(100);
        }
        return VpnStateManager.getState() == state;
    }
}
