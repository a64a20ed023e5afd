package ru.pelvivio.clicktovpn;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.ServerInfo;

public class VpnConfigLoader {
    private static String logTag = VpnConfigLoader.class.getSimpleName();

    /**
     * Up to 10 attempts with no pause between them, and null when all fail. The log shows the
     * attempts left, from 9 down to 0.
     */
    public static byte[] loadConfig(ServerInfo serverInfo) {
        byte[] content = null;
        int tryCount = 10;
        while (tryCount > 0) {
            tryCount--;
            try {
                content = fetchConfigBytes(serverInfo);
                break;
            } catch (IOException | NullPointerException ex) {
                Logger.errorWithThrowable(logTag, "Error getting vpn conf; Next attempt: " + tryCount, ex);
            }
        }
        return content;
    }

    private static byte[] fetchConfigBytes(ServerInfo serverInfo) throws IOException {
        ResponseBody body = ApiClient.getService()
                .getVpnConfig(serverInfo.countryCode, serverInfo.configFile)
                .execute()
                .body();
        return body.bytes();
    }
}
