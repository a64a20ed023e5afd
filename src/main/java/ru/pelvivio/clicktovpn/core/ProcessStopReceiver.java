/*
 * Stop handler owned by one OvpnProcessRunner: any intent it receives destroys that runner's
 * OpenVPN process and unregisters this receiver.
 */
package ru.pelvivio.clicktovpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ProcessStopReceiver extends BroadcastReceiver
{
    final OvpnProcessRunner owner;

    ProcessStopReceiver(OvpnProcessRunner owner){
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Acts only once. It clears the process, the receiver and the shared broadcast manager, so
        // any later broadcast finds nulls and does nothing.
        if (owner.process != null && OvpnProcessRunner.localBroadcastManager != null) {
            owner.process.destroy();
            OvpnProcessRunner.localBroadcastManager.unregisterReceiver(owner.stopReceiver);
            owner.process = null;
            OvpnProcessRunner.localBroadcastManager = null;
            owner.stopReceiver = null;
        }
    }
}
