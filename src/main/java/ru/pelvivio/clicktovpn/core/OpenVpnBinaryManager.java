/*
 * Finds the OpenVPN executable and writes the config it runs from, both inside the app's own
 * folders.
 */
package ru.pelvivio.clicktovpn.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Knows where the OpenVPN binary lives (the app's native library folder) and writes the config
 * that OvpnProcessRunner starts it with.
 */
public class OpenVpnBinaryManager {
    private static final String TAG = OpenVpnBinaryManager.class.getSimpleName();
    private static final String EXECUTABLE = "libopenvpn.so";

    public static String getExecutablePath() {
        // Resolves to <nativeLibraryDir>/libopenvpn.so.
        return new File(App.getAppContext().getApplicationInfo().nativeLibraryDir, EXECUTABLE).getAbsolutePath();
    }

    /**
     * Writes cache/android.conf: the server's config, then the lines that make the process connect
     * as a client to the management socket that ManagementThread serves, and hold until released.
     */
    public static void writeConfigFile(byte[] config) {
        File cacheDir = App.getAppContext().getCacheDir();
        // The leading line break ends the server config's last line even if it had none. On
        // Android %n is "\n", giving lines such as "management <cacheDir>/managsocket unix".
        String management = String.format("%nmanagement %s unix%nmanagement-client%nmanagement-hold%n",
                new File(cacheDir, "managsocket").getAbsolutePath());
        // The file is recreated on each call, so the previous config is replaced rather than
        // appended to.
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, "android.conf"))) {
            out.write(config);
            out.write(management.getBytes());
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Unable to write the OpenVPN config", e);
        }
    }
}
