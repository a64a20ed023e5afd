/*
 * Gson target for the API's settings answer. Every field is a boxed type, so a key missing from
 * the answer stays null instead of zero.
 */
package ru.pelvivio.clicktovpn.model;

/**
 * The app settings that the API hands out, in megabytes.
 */
public class AppSettings {
    public Double freeTrafficMegabytes;
    public Double adsTrafficMegabytes;
    public Double remainingTrafficMegaBytesToShowWarningBeforeTrafficExceeds;
    /**
     * The only whole-number field: a Long rather than a Double.
     */
    public Long updateTrafficInfoThresholdMegaBytes;

    @Override
    public String toString() {
        // Lists all four fields, for logs.
        return "AppSettings{freeTrafficMegabytes=" + freeTrafficMegabytes
                + ", adsTrafficMegabytes=" + adsTrafficMegabytes
                + ", remainingTrafficMegaBytesToShowWarningBeforeTrafficExceeds=" + remainingTrafficMegaBytesToShowWarningBeforeTrafficExceeds
                + ", updateTrafficInfoThresholdMegaBytes=" + updateTrafficInfoThresholdMegaBytes + "}";
    }
}
