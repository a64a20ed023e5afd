package ru.pelvivio.clicktovpn;

/**
 * Constants class helps to get rid of literals in code.
 *
 */
public final class Constants {
    /**
     * Same value the notification manager handles as msg.what for status updates.
     */
    public final static Integer MESSAGE_STATUS_UPDATE = 6;
}
