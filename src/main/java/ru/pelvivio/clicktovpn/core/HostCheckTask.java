/*
 * Probes one host with a 3 s reachability check as a Runnable, so it can run on any thread the
 * caller picks and be read back through a shared array.
 */
package ru.pelvivio.clicktovpn.core;

import java.io.IOException;
import java.net.InetAddress;

import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Tells whether the named host can be reached, and writes the answer to result[0]. A name that
 * does not resolve counts as unreachable.
 */
class HostCheckTask implements Runnable {
    private static final int TIMEOUT_MILLIS = 3000;

    final String host;
    final boolean[] result;

    HostCheckTask(String host, boolean[] result) {
        this.host = host;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // On an IOException, result[0] keeps its earlier value, which is false for a new
            // array.
            result[0] = InetAddress.getByName(host).isReachable(TIMEOUT_MILLIS);
        } catch (IOException e) {
            Logger.debugIf(NetworkUtils.TAG, "Host " + host + " is not reachable: " + e.getMessage());
        }
    }
}
