package ru.pelvivio.clicktovpn;

/**
 * Constants class helps to get rid of literals in code.
 *
 */
public final class Constants {
    /**
     * The app's version code. A lower code stored by an earlier version wipes the preferences and
     * the API cache at start.
     */
    public final static Integer VERSION_CODE = 6;
}
