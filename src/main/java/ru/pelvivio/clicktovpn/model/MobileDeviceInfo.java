/*
 * Gson shape of a device record sent to and read from the devices endpoints. The no-argument
 * constructor serves Gson; the other builds a new record for posting.
 */
package ru.pelvivio.clicktovpn.model;

import java.io.Serializable;

/**
 * The API's record of a device: its id and the traffic it has left.
 */
public class MobileDeviceInfo {
    public DeviceUUID deviceUUID;
    /**
     * Counted in bytes, not megabytes; boxed so that an absent value stays null.
     */
    public Double bytesRest;
    public Boolean isTrialTrafficExceeded;

    public MobileDeviceInfo() {
    }

    public MobileDeviceInfo(DeviceUUID deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /**
     * The device id and the way it was made. DeviceIdentifier stores it with Java serialization.
     */
    public static class DeviceUUID implements Serializable {
        private static final long serialVersionUID = 1L;

        public String uuid;
        public Type type;
        public String locale;

        public enum Type {
            HWIFACE, BUILD_SERIAL, ANDROID_ID, RANDOMUUID
        }
    }
}
