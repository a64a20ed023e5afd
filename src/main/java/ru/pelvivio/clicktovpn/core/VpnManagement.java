package ru.pelvivio.clicktovpn.core;

import android.content.Context;

/**
 * Implemented by ManagementThread, which OVPNService creates in handleStart and drives through
 * this.
 */
public interface VpnManagement {
    void reconnect();

    void pause(PauseReason reason);

    void resumeConnection();

    boolean prepare(Context context);

    void setPauseReason(PauseReason reason);

    void setStartId(int startId);

    void setRunning(boolean running);

    void shutdown();

    PauseReason getPauseReason();

    int getExitCode();
}
