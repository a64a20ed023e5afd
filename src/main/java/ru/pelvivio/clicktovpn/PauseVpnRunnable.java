package ru.pelvivio.clicktovpn;

import ru.pelvivio.clicktovpn.core.PauseReason;
import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Posted with a 20 s delay after the network is lost. Pausing with NO_NETWORK lets the next
 * network change resume instead of notifyNetworkChange.
 */
class PauseVpnRunnable implements Runnable {
    final NetworkChangeReceiver receiver;
    PauseVpnRunnable(NetworkChangeReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        Logger.debug(NetworkChangeReceiver.TAG, "Pause VPN will be invoked");
        receiver.listener.pause(PauseReason.NO_NETWORK);
    }
}
