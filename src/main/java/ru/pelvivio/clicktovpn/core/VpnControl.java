/*
 * Service operations the management code calls: socket protection, connect bookkeeping, the
 * builder, routes, DNS and tun creation.
 */
package ru.pelvivio.clicktovpn.core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.List;

public interface VpnControl {
    boolean protect(int socket);

    void connect(String serverName, String historyRecord);

    VpnService.Builder getVpnBuilder();

    RouteList getRouteList();

    List<String> getDnsServers();

    VpnManagement getManager();

    ParcelFileDescriptor establishTun();
}
