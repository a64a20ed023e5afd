/*
 * Reads OpenVPN management lines of the form ">NAME:argument" and answers on the same local
 * socket. HOLD releases the hold and turns on byte counts and state reports. NEED-OK requests fill
 * the VpnService.Builder with address, MTU and routes, collect DNS servers, protect sockets and
 * open the tun device, whose descriptor goes back as ancillary data. STATE and BYTECOUNT update
 * the app's connection state and traffic counters. The flags active, holdPending, networkChanged
 * and pingRestartPending carry state between calls: a pause sends SIGUSR1, a HOLD while paused
 * waits for onResume, and a recorded pause, network change or ping-restart decides the persist-tun
 * answer.
 */
package ru.pelvivio.clicktovpn.core;

import android.net.LocalSocket;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Locale;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.ConnectionState;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.TrafficManager;
import ru.pelvivio.clicktovpn.VpnStateManager;
import ru.pelvivio.clicktovpn.log.Logger;

public class OvpnCommandHandler {

    private final LocalSocket socket;
    private final VpnControl service;
    /**
     * The same list ManagementThread fills; PROTECTFD takes from its head.
     */
    private LinkedList<FileDescriptor> ancillaryFds;
    private boolean active = true;
    /**
     * Time in ms of the last hold release; 0 at start, so the first release never waits.
     */
    private long lastHoldTime = 0;
    private boolean holdPending = false;
    private boolean networkChanged = false;
    private boolean pingRestartPending = false;

    private ParcelFileDescriptor tunDescriptor;

    private static final String logTag = App.getAppContext().getString(R.string.VPN_LOG_TAG);

    OvpnCommandHandler(LocalSocket socket, VpnControl service, LinkedList<FileDescriptor> fdList) {
        this.socket = socket;
        this.service = service;

        ancillaryFds = fdList;
    }

    /**
     * Exempts a socket passed with PROTECTFD from VPN routing, using its integer fd read through
     * reflection, then closes the received fd. A null fd (empty queue) is skipped.
     */
    private void protectFd(FileDescriptor rawFd) {
        if (null != rawFd) {
            try {
                Method getIntMethod = FileDescriptor.class.getDeclaredMethod("getInt$");
                int fd = (Integer) getIntMethod.invoke(rawFd);
                boolean success = service.protect(fd);
                if (!success)
                    Logger.warnIf(logTag, "VPN socket could not be protected ");
                // adoptFd takes ownership of the received fd, so closing the wrapper closes this
                // process's copy after it has been protected.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
                pfd.close();
            } catch (Exception ex) {
                Logger.debugWithThrowable("Openvpn", "Failed to retrieve fd from socket: " + rawFd, ex);
            }
        }
    }

    private boolean openTun(String type, String deviceType) {

        // Any type other than "tun" returns false, which handleNeedOk answers with cancel.
        if (!deviceType.equals("tun")) {
            String msg = String.format("Device type %s requested, but only tun is possible with the Android API, sorry!", deviceType);
            Logger.warnIf(logTag, msg);

            return false;
        }

        tunDescriptor = service.establishTun();

        if (null != tunDescriptor) {
            try {
                FileDescriptor[] fdArray = {tunDescriptor.getFileDescriptor()};
                // The tun fd is attached only to this one needok reply and cleared right after, so
                // later commands carry no fd; the local copy is then closed, as the receiving
                // process holds its own.
                socket.setFileDescriptorsForSend(fdArray);
                // This method sends the OPENTUN reply itself, which is why handleNeedOk returns
                // right away on success.
                sendCommand(String.format("needok '%s' %s\n", type, "ok"));
                socket.setFileDescriptorsForSend(null);

                tunDescriptor.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.errorWithThrowable(logTag, "Could not send fd over socket", e);
                return false;
            }
        } else {
            return false;
        }
    }

    private void releaseHold() {
        if (active) {
            long now = System.currentTimeMillis();

            // Example: a hold released at t=0 and another at t=2000 ms gives 2000 < 5000, so this
            // sleeps 3 s first. The sleep blocks the management thread.
            if (now - lastHoldTime < 5000)
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {

                }

            holdPending = false;
            lastHoldTime = now;
            sendCommand("hold release\n");
            // Asks OpenVPN for byte counts every 2 seconds and for state change reports, which
            // feed handleByteCount and handleState.
            sendCommand("bytecount 2\n");
            sendCommand("state on\n");
        } else {
            // While paused the release is deferred; onResume performs it.
            holdPending = true;
        }
    }

    private void disableProxy(String command) {
        // The argument is ignored; every proxy query gets "NONE".
        sendCommand("proxy NONE\n");
    }

    private String resolveOpenPolicy(){
        String action = "NOACTION";

        // Checked in order: a recorded pause reason, then a network change, then a ping-restart.
        // Only the first that matches is cleared; the others wait for the next request.
        PauseReason userPauseReason = service.getManager().getPauseReason();

        if (null != userPauseReason) {
            service.getManager().setPauseReason(null);
            action = "OPEN_BEFORE_CLOSE";
        } else if (networkChanged) {
            action = "OPEN_BEFORE_CLOSE";
            networkChanged = false;
        } else if (pingRestartPending) {
            action = "OPEN_BEFORE_CLOSE";
            pingRestartPending = false;
        }

        if (action.equals("OPEN_BEFORE_CLOSE")) {

            // On KitKat only 4.4.3 to 4.4.6 keep OPEN_BEFORE_CLOSE
            String release = Build.VERSION.RELEASE;

            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT ||
                    release.startsWith("4.4.3") || release.startsWith("4.4.4") || release.startsWith("4.4.5") || release.startsWith("4.4.6")) {
                action = "OPEN_BEFORE_CLOSE";
            } else {
                action = "OPEN_AFTER_CLOSE";
            }
        }

        return action;
    }

    private void handleState(String argument) {
        if (argument.contains("CONNECTED") && argument.contains("SUCCESS")) {
            String prologue = "SUCCESS";
            // Takes the text after "SUCCESS,": its first field is the local tunnel address and its
            // second the remote host. Fewer than two fields throws.
            String[] commaArray = argument.substring(argument.indexOf(prologue) + prologue.length() + 1)
                    .split(",");
            String localAddress = commaArray[0];
            String host = commaArray[1];
            VpnStateManager.setState(ConnectionState.CONNECTED);
            service.connect(host, localAddress);
        } else {

            // Only a reconnect caused by ping-restart is remembered; any other state line is
            // ignored.
            if (argument.contains("RECONNECTING") && argument.contains("ping-restart")) {

                pingRestartPending = true;
            }
        }
    }

    private void handleByteCount(String argument) {
        // "1200,3400" gives 1200 downloaded (bytes in) and 3400 uploaded (bytes out). A missing
        // comma makes substring throw.
        int commaIdx = argument.indexOf(',');
        long downloadedData = Long.parseLong(argument.substring(0, commaIdx));
        long uploadedData = Long.parseLong(argument.substring(commaIdx + 1));
        TrafficManager.getInstance().onTrafficCounted(downloadedData, uploadedData);
    }

    private void handleFatal(String argument) {
         // The argument is ignored; any FATAL message marks the connection as disconnected.
         VpnStateManager.setState( ConnectionState.DISCONNECTED);
    }


    private void handleNeedOk(String argument) {
        // The type is the text between the first pair of single quotes; the payload is everything
        // after the argument's first colon, and an argument with no colon makes the [1] index
        // throw.
        int typeTokenStart = argument.indexOf('\'');
        String type = argument.substring(typeTokenStart + 1, argument.indexOf('\'', typeTokenStart + 1));

        String payload = argument.split(":", 2)[1];
        String returnValue = "ok";
        VpnService.Builder serviceBuilder = service.getVpnBuilder();

        switch (type) {
            case "PROTECTFD":
                // One queued fd per request, oldest first; an empty queue gives null, which
                // protectFd skips, and the reply is still "ok".
                protectFd(ancillaryFds.pollFirst());
                break;
            case "OPENTUN":
                if (!openTun(type, payload))
                    returnValue = "cancel";
                else
                    return;
                break;
            case "DNSSERVER":
                // DNS servers are collected on the service's list, not put on the builder here.
                service.getDnsServers().add(payload);
                break;
            case "PERSIST_TUN_ACTION":
                returnValue = resolveOpenPolicy();

                break;

            case "IFCONFIG":
                // Reads fields 0 (address), 2 (MTU) and 3 (topology), so at least four fields are
                // needed. "net30" gives /30, "subnet" the prefix of the netmask in field 1, anything
                // else /31.
                String[] ifconfigparts = payload.split(" ");
                String topology = ifconfigparts[3];
                int prefix = "net30".equals(topology) ? 30 : 31;
                if ("subnet".equals(topology)) {
                    prefix = 0;
                    for (String octet : ifconfigparts[1].split("\\."))
                        prefix += Integer.bitCount(Integer.parseInt(octet));
                }

                serviceBuilder.addAddress(ifconfigparts[0], prefix);
                int mtu = Integer.parseInt(ifconfigparts[2]);

                String release = Build.VERSION.RELEASE;

                // Only on KitKat builds outside 4.4.3 to 4.4.6 an MTU under 1280 is raised, e.g.
                // 1200 becomes 1280; others keep the value as given.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !release.startsWith("4.4.3") && !release.startsWith("4.4.4") && !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) {
                    if (mtu < 1280) {
                        String error = String.format(Locale.US, "Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mtu);
                        Logger.debugIf(logTag, error);
                        mtu = 1280;
                    }
                }

                serviceBuilder.setMtu(mtu);

                break;
            case "ROUTE":
                String[] routeParts = payload.split(" ");
                // Lines with a device part have five fields, those without three; the first two are
                // address and mask, and the rest are ignored.
                if (routeParts.length == 5 || routeParts.length == 3) {
                    String address = routeParts[0];
                    String mask = routeParts[1];

                    Subnet route = new Subnet(address, mask);

                    service.getRouteList().addRoute(route, true);
                }
                break;
            default:
                // Unknown types get no reply at all.
                Logger.warnIf(logTag, "Unknown NEED-OK command -> " + type);
                return;
        }

        // The reply repeats the type with "ok", "cancel" or the persist-tun action chosen above.
        String cmd = String.format("needok '%s' %s\n", type, returnValue);
        sendCommand(cmd);
    }

    public void onResume() {
        active = true;
        // A HOLD deferred during the pause is released now.
        if (holdPending)
            releaseHold();
    }


    public void handleMessage(String rawMessage) {
        if (rawMessage != null) {
            Logger.debugIf(logTag, "########### Raw command line>" + rawMessage);
        } else {
            return;
        }
        // Lines not starting with ">" or without a colon are ignored; the name is the text between
        // ">" and the first colon.
        if (rawMessage.startsWith(">") && rawMessage.contains(":")) {

            String[] parts = rawMessage.split(":", 2);
            String message = parts[0].substring(1);
            String argument = parts[1];

            switch (message) {
                case "HOLD":
                    releaseHold();
                    break;

                case "PROXY":
                    disableProxy(argument);
                    break;
                case "NEED-OK":
                    handleNeedOk(argument);
                    break;
                case "STATE":
                    handleState(argument);
                    break;
                case "INFO":

                    break;
                case "BYTECOUNT":
                    handleByteCount(argument);
                    break;
                case "FATAL":
                    handleFatal(argument);
                    break;
                default:
                    Logger.warnIf(logTag, "Unknown message -> " + message);
            }
        }
    }

    public void notifyNetworkChange(boolean sameNetwork) {
        // Set even when no command is sent, so the next persist-tun request answers
        // OPEN_BEFORE_CLOSE.
        networkChanged = true;

        // While a hold is pending nothing is sent; otherwise the samenetwork form is used when the
        // caller reports the same network.
        if (!holdPending)
            if (sameNetwork) {
                sendCommand("network-change samenetwork\n");
            } else {
                sendCommand("network-change\n");
            }

    }

    void onPause() {
        // While inactive, the next HOLD is not released; releaseHold sets holdPending instead
        // until onResume.
        active = false;

        if (!holdPending)
            sendCommand("signal SIGUSR1\n");
    }

    public void sendCommand(String command) {
        try {
            // Write errors are swallowed, so a command that fails to send is dropped with no sign
            // to the caller; the text is encoded with the platform default charset.
            if (null != socket && null != socket.getOutputStream()) {
                socket.getOutputStream().write(command.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException ignored) {
        }
    }
}
