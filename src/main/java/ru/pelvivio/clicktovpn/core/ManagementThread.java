/*
 * Opens OpenVPN's management socket as a filesystem local socket in the cache directory, then on
 * its own thread waits for the client and passes each line it sends to an OvpnCommandHandler. File
 * descriptors that arrive as ancillary data go into ancillaryFds, a queue shared with the handler,
 * which takes one for each PROTECTFD request. prepare must succeed before startManagement, because
 * run uses serverSocket. It also keeps the pause reason and start id for the service. shutdown
 * stops OpenVPN through the handler and a stop broadcast, or closes the listener if no client has
 * come.
 */
package ru.pelvivio.clicktovpn.core;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.CrashHandler;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Accepts exactly one management connection and feeds each line to an OvpnCommandHandler.
 * commandHandler stays null until that client connects, so resumeConnection, pause and
 * notifyNetworkChange need it connected first.
 */
public class ManagementThread extends Thread implements VpnManagement
{

    /**
     * volatile so that the handler assigned in run is seen by threads calling pause,
     * resumeConnection, notifyNetworkChange or shutdown.
     */
    private volatile OvpnCommandHandler commandHandler;
    private LocalServerSocket serverSocket;
    private LocalSocket managementSocket;
    private LocalSocket clientSocket;

    private PauseReason pauseReason;
    private int startId = -1;
    private final OVPNService service;
    /**
     * Filled and drained on this thread only, since handleMessage is called from run right after
     * the fds are queued.
     */
    private final LinkedList<FileDescriptor> ancillaryFds;

    /**
     * Resolved once, when the class loads, from the application context.
     */
    private static final String logTag = App.getAppContext().getString(R.string.THREAD_LOG_TAG);

    public ManagementThread(OVPNService service, String name) {
        this.service = service;

        setName(name);

        ancillaryFds = new LinkedList<>();
    }

    @Override
    public void resumeConnection() {
        commandHandler.onResume();
    }

    @Override
    public void setStartId(int startId) {
        this.startId = startId;
    }

    @Override
    public void pause(PauseReason reason) {

        pauseReason = reason;

        commandHandler.onPause();
    }

    @Override
    public void notifyNetworkChange(boolean sameNetwork) {
        commandHandler.notifyNetworkChange(sameNetwork);
    }

    @Override
    public boolean prepare(Context context) {
        String socketLocation = context.getCacheDir().getAbsolutePath() + File.separator + "managsocket";
        managementSocket = new LocalSocket();
        // Up to 10 bind attempts with a 500 ms pause after each failure, about 5 s at most; if all
        // fail, the loop ends unbound and the server socket creation below decides the result.
        int loopTimeoutCounter = 10;
        while (loopTimeoutCounter-- > 0 && !managementSocket.isBound()) {
            try {
                managementSocket.bind(new LocalSocketAddress(socketLocation, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException bindException) {
                Logger.errorWithThrowable(logTag, "Unable to open management socket", bindException);
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // The listener wraps the descriptor of the bound socket; if that fails, the bound
            // socket is closed and prepare returns false.
            serverSocket = new LocalServerSocket(managementSocket.getFileDescriptor());
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable(logTag, "Unable create local server socket", e);
            try {
                managementSocket.close();
            } catch (IOException ignored) {

            }
            return false;
        }
    }

    @Override
    public void startManagement() {
        start();
    }

    @Override
    public void setPauseReason(PauseReason reason) {
        pauseReason = reason;
    }

    @Override
    public void shutdown() {


        if (null != commandHandler) {
            // SIGINT gets 300 ms to take effect before the process is stopped through the
            // broadcast.
            commandHandler.sendCommand("signal SIGINT\n");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The broadcast reaches the ProcessStopReceiver registered by OvpnProcessRunner, which
            // destroys the OpenVPN process.
            OvpnProcessRunner.requestStop();

            if (null != clientSocket) {
                try {
                    clientSocket.close();
                    clientSocket = null;
                } catch (IOException ignored) {

                }
            }
            // Clearing the handler makes a second shutdown take the other branch.
            commandHandler = null;
            interrupt();
        } else if (null != serverSocket) {
            // No client has connected yet: closing the listener ends the wait in accept, and
            // OpenVPN finds no management socket to connect to.
            try {
                serverSocket.close();
            } catch (IOException ignored) {

            }
        }
    }



    @Override
    public PauseReason getPauseReason() {
        return pauseReason;
    }

    @Override
    public int getStartId() {
        // The id given to setStartId, or -1 if it was never set.
        return startId;
    }

    @Override
    public void run() {

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        Looper.prepare();

            BufferedReader reader = null;

            try {
                // Blocks until OpenVPN connects. The listener is closed right after, so only this
                // one client is ever served.
                clientSocket = serverSocket.accept();
                InputStream inputStream = clientSocket.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

                serverSocket.close();
                commandHandler = new OvpnCommandHandler(clientSocket, service, ancillaryFds);
                String currentLine;
                // readLine returns null when the peer closes the connection, which ends the loop;
                // closing clientSocket from shutdown also ends it.
                while ((currentLine = reader.readLine()) != null) {
                    // Descriptors are checked after each line, and any that came with it are
                    // appended in arrival order before the line is handled.
                    FileDescriptor[] fds = clientSocket.getAncillaryFileDescriptors();
                    if(null != fds) {
                        Collections.addAll(ancillaryFds, fds);
                    }
                    commandHandler.handleMessage(currentLine);
                }
                Logger.debugIf(logTag, "Exit from OVPN management cycle");
            } catch (Exception e) {
                // Any exception, including one thrown while handling a line, ends the management
                // loop.
                Logger.errorWithThrowable(logTag, "", e);
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                    }
                }
            }

    }

}
