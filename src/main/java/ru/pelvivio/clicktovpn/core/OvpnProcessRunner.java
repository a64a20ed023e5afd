/*
 * Starts the OpenVPN binary with android.conf from the cache directory and stops it when a local
 * broadcast arrives. The constructor registers a ProcessStopReceiver on the static
 * LocalBroadcastManager; requestStop sends the matching intent, and the receiver destroys the
 * process and clears these fields. run starts the process with the native library directory as
 * LD_LIBRARY_PATH and stderr merged into stdout, closes its stdin and stdout at once, and returns
 * without waiting for it to end.
 */
package ru.pelvivio.clicktovpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.CrashHandler;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.log.Logger;

public class OvpnProcessRunner implements Runnable {

    private final String binaryPath;

    private final String configPath;
    private final Context context;

    Process process;
    BroadcastReceiver stopReceiver;
    /**
     * Static and shared with requestStop and ProcessStopReceiver; the receiver sets it to null
     * after a stop, so requestStop needs a runner constructed after that.
     */
    static LocalBroadcastManager localBroadcastManager;

    private static final String logTag = App.getAppContext().getString(R.string.VPN_PROC_LOG_TAG);

    public OvpnProcessRunner(String binaryPath, Context context) {
        stopReceiver = new ProcessStopReceiver(this);

        this.binaryPath = binaryPath;
        this.context = context;
        configPath = this.context.getCacheDir().getAbsolutePath() + File.separator + "android.conf";
        localBroadcastManager = LocalBroadcastManager.getInstance(App.getAppContext());
        IntentFilter filter = new IntentFilter("VPN_PROCESS_EXECUTOR_INTENT_FILTER");

        localBroadcastManager.registerReceiver(stopReceiver, filter);
    }

    public static final void requestStop() {

        Intent intent = new Intent("VPN_PROCESS_EXECUTOR_INTENT_FILTER");
        localBroadcastManager.sendBroadcast(intent);
    }

    private String getNativeLibraryDir() {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    @Override
    public void run() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        File configFile = new File(configPath);
        if (!configFile.exists()) {
            // A missing config ends run with this exception, which reaches the default handler
            // installed just above.
            throw new IllegalStateException("OVPN config file was not found");
        }

        ProcessBuilder pb = new ProcessBuilder(binaryPath, "--config", configPath, "--mute-replay-warnings");

        String nativeLibraryDir = getNativeLibraryDir();
        Map<String, String> env = pb.environment();
        env.put("LD_LIBRARY_PATH", nativeLibraryDir);


        pb.redirectErrorStream(true);
        try {
            process = pb.start();
            // Closing these streams does not stop the process; its output is never read.
            process.getOutputStream().close();
            process.getInputStream().close();
        } catch (IOException e) {
            // On a start failure process stays null, so a later stop broadcast does nothing.
            Logger.errorWithThrowable(logTag, "Error start OVPN process ", e);
        }

    }

}
