/*
 * Runnable that asks TrafficManager to send its traffic statistics each time it runs.
 */
package ru.pelvivio.clicktovpn.core;

import ru.pelvivio.clicktovpn.TrafficManager;

class StatusUpdateRunnable implements Runnable {
    final OVPNService service;

    StatusUpdateRunnable(OVPNService owner) {
        service = owner;
    }

    @Override
    public void run() {
        TrafficManager.getInstance().sendStatistics();
    }
}
