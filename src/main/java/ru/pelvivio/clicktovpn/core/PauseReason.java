/*
 * Reasons a connection can be paused, passed to VpnManagement.pause.
 */
package ru.pelvivio.clicktovpn.core;

public enum PauseReason {
    USER_PAUSE, SCREEN_OFF, NO_NETWORK
}
