/*
 * Reasons for stopping the VPN, carried as the stop intent's extra.
 */
package ru.pelvivio.clicktovpn.core;

public enum StopReason {
    USER_REQUEST, TIME_OFF, TRAFFIC_OFF, CHANGE_SERVER
}
