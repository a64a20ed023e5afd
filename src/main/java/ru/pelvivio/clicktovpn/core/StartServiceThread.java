/*
 * Starts a VPN session off the caller's thread: it loads the selected server's config, writes it
 * to the config file, starts the management thread, then runs OvpnProcessRunner on a new thread.
 */
package ru.pelvivio.clicktovpn.core;

import ru.pelvivio.clicktovpn.AppPreferences;
import ru.pelvivio.clicktovpn.VpnConfigLoader;
import ru.pelvivio.clicktovpn.model.ServerInfo;

class StartServiceThread extends Thread
{
    final OVPNService service;


    StartServiceThread(OVPNService owner){
        super();
        service = owner;
    }

    @Override
    public void run() {

        ServerInfo s = AppPreferences.getSelectedServer();
        byte[] config = VpnConfigLoader.loadConfig(s);

        OpenVpnBinaryManager.writeConfigFile(config);

        // Management starts before the process, so its listener, bound in prepare, is open when
        // OpenVPN connects to it.
        service.manager.startManagement();

        service.processThread = new Thread(new OvpnProcessRunner(service.executablePath, service), "OPEN_VPN_PROCESS_THREAD");
        service.processThread.start();
    }
}
