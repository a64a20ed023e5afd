/*
 * Body that ApiService.sendConnectionHistory posts; Gson writes its public fields under their own
 * names.
 */
package ru.pelvivio.clicktovpn.model;

/**
 * One connect or disconnect, as reported to the API.
 */
public class ConnectionHistory {
    public String deviceId;
    public String serverName;
    public String locationName;
    public String countryCode;
    public String networkInfo;
    /**
     * Gson writes the enum by its name, CONNECT or DISCONNECT.
     */
    public Action action;

    /**
     * All fields are passed at once, and none is checked for null.
     */
    public ConnectionHistory(String deviceId, String serverName, String locationName, String countryCode,
                             String networkInfo, Action action) {
        this.deviceId = deviceId;
        this.serverName = serverName;
        this.locationName = locationName;
        this.countryCode = countryCode;
        this.networkInfo = networkInfo;
        this.action = action;
    }

    public enum Action {
        CONNECT, DISCONNECT
    }
}
