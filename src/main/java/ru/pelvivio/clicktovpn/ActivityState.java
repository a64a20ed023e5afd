package ru.pelvivio.clicktovpn;

/**
 * Possible states of Activity
 *
 */
public enum ActivityState {
    /**
     * Declaration order fixes the ordinals: DESTROYED 0, VISIBLE 1, HIDDEN 2.
     */
    DESTROYED,
    VISIBLE,
    HIDDEN;
}
