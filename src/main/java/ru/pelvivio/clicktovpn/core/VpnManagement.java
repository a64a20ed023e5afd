/*
 * The control surface of the ManagementThread the service creates: lifecycle, pause and resume,
 * the start id and network-change notices.
 */
package ru.pelvivio.clicktovpn.core;

import android.content.Context;

public interface VpnManagement {
    void startManagement();

    void pause(PauseReason reason);

    void resumeConnection();

    boolean prepare(Context context);

    void setPauseReason(PauseReason reason);

    void setStartId(int startId);

    void notifyNetworkChange(boolean sameNetwork);

    void shutdown();

    PauseReason getPauseReason();

    int getStartId();
}
