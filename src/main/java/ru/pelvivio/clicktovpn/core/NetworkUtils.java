/*
 * Static helpers that inspect the device's network: a text summary of the active connection, a
 * blocking reachability probe run on a worker thread, and lookups that pick a network interface by
 * its up state and name prefix. getActiveSubnet builds on findActiveInterface to return that
 * interface's IPv4 address and prefix. TAG is read from string resources when the class loads, so
 * the application context must already exist by then.
 */
package ru.pelvivio.clicktovpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.log.Logger;

public class NetworkUtils {
    static final String TAG = App.getAppContext().getString(R.string.tag_network_utils);

    public static final String describeActiveNetwork() {
        // With no active network this returns "Disconnected".
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null ?
                "Type: " + ni.getTypeName() +
                        "; Subtype: " + ni.getSubtypeName() +
                        "; Extra: " + ni.getExtraInfo()
                : "Disconnected";
    }


    public static boolean isHostReachable(String host) {

        // The one-element array lets HostCheckTask write its result back from the other thread; it
        // stays false unless the task sets it.
        final boolean[] reachable = {false};

        Thread thread = new Thread(new HostCheckTask(host, reachable));
        thread.start();

        try {
            // join blocks the caller until the check thread ends, so this call takes as long as
            // the probe; if the wait is interrupted, the flag is returned as it stands at that
            // moment.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return reachable[0];
    }

    public static Subnet getActiveSubnet() {
        NetworkInterface ni = findActiveInterface();

        if (null != ni) {
            // Only the first IPv4 address is used and IPv6 addresses are skipped; an interface
            // with no IPv4 address yields null, as does finding no active interface.
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                InetAddress addr = ia.getAddress();

                if (addr instanceof Inet4Address) {
                    String ip = addr.getHostAddress();

                    return new Subnet(ip, ia.getNetworkPrefixLength());
                }
            }
        }

        return null;
    }

    public static NetworkInterface findWlanInterface() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : interfaces) {

                Logger.debugIf(TAG, "Iface:" + iface.getDisplayName() + "; Isup:" + iface.isUp());

                // Three casings of the prefix are matched, and the first match in enumeration
                // order is returned whether or not it is up.
                if (iface.getDisplayName().startsWith("wlan") || iface.getDisplayName().startsWith("WLAN") || iface.getDisplayName().startsWith("Wlan")) {
                    return iface;
                }
            }

        } catch (SocketException e) {
            Logger.errorWithThrowable(TAG, "Can't get active interface:" + e.getMessage(), e);
        }

        return null;
    }

    public static NetworkInterface findActiveInterface() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                Logger.debugIf(TAG, "Iface:" + iface.getDisplayName() + "; Isup:" + iface.isUp());

                // The first interface that is up, is not loopback, and whose display name starts
                // with none of the listed prefixes is returned; a SocketException is logged and
                // yields null.
                if (iface.isUp()
                        && !iface.isLoopback()
                        && !iface.getDisplayName().startsWith("rmnet")
                        && !iface.getDisplayName().startsWith("p2p")
                        && !iface.getDisplayName().startsWith("tun")
                        && !iface.getDisplayName().startsWith("dummy")) {
                    return iface;
                }
            }
        } catch (SocketException e) {
            Logger.errorWithThrowable(TAG, "Can't get active interface:" + e.getMessage(), e);
        }

        return null;
    }

    public static boolean hasInternetAccess() {
        String[] hostAddresses = {"www.google.ru", "ya.ru"};

        // Hosts are tried in order and each probe blocks, so the worst case is two full checks;
        // the first reachable host ends the loop.
        for (String host : hostAddresses) {
            boolean result = isHostReachable(host);

            if (result) {
                return result;
            }
        }

        return false;
    }

}
