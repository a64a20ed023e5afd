/*
 * Value object passed in intents as Serializable, and compared by country code and config file
 * together.
 */
package ru.pelvivio.clicktovpn.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A VPN server as the API lists it: its country and the name of its OpenVPN config file.
 */
public class ServerInfo implements Serializable {
    public String countryCode;
    public String configFile;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerInfo)) return false;
        ServerInfo other = (ServerInfo) o;
        // TextUtils.equals allows either field to be null.
        return TextUtils.equals(countryCode, other.countryCode) && TextUtils.equals(configFile, other.configFile);
    }

    @Override
    public int hashCode() {
        // Joins both fields, as in "nl/nl1.ovpn", so equal servers hash alike; a null field hashes
        // as "null".
        return (countryCode + "/" + configFile).hashCode();
    }
}
