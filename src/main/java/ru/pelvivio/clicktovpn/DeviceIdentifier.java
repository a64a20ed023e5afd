package ru.pelvivio.clicktovpn;

import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;

import ru.pelvivio.clicktovpn.core.NetworkUtils;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;

/**
 * Class which generates mobile device's UUID and stores it for subsequent calls of {@link #getDeviceUuid()}
 *
 */
public class DeviceIdentifier {
    private static final String TAG = DeviceIdentifier.class.getSimpleName();

    // UUID read from the installation file, cached after the first call
    private static MobileDeviceInfo.DeviceUUID cachedUuid;

    /**
     * Generic MD5 hash of defined string
     *
     * @param s - to hash
     * @return MD5 hash of string
     */
    private static final String md5Hex(String s) {
        // If MD5 is unavailable, the input string is returned unhashed.
        String ret = s;
        try {
            // Create MD5 Hash
            java.security.MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toString(
                        (messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
            ret = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Logger.errorWithThrowable(TAG, "Can't get MD5 hash of UUID:" + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Formats MAC address to make it looks like xx:xx:xx:xx:xx:xx
     *
     * @param mac - MAC address as byte array
     * @return String in format xx:xx:xx:xx:xx:xx
     */
    private static String formatMacAddress(byte mac[]) {
        StringBuilder mystring = new StringBuilder();
        String smac = "";
        for (int i = 0; i < mac.length; i++) {
            // toHexString sign-extends negative bytes, so only the last two digits are kept:
            // (byte)0xAB gives "ffffffab" and keeps "ab". A single digit is padded, so 5 gives
            // "05".
            smac = Integer.toHexString(mac[i]);
            if (smac.length() == 1)
                smac = "0" + smac;
            if (smac.length() > 2)
                smac = smac.substring(smac.length() - 2, smac.length());
            mystring.append(smac);
            if (i < mac.length - 1)
                mystring.append(":");
        }
        return mystring.toString();
    }

    /**
     * Resulting UUID may be built in different ways
     * 1. MD5 hash of the MAC address of the WLAN interface (or of the active interface)
     * 2. MD5 hash of the BUILD.SERIAL number
     * 3. MD5 hash of the Secure.ANDROID_ID
     * 4. MD5 hash of a combination of build properties
     * The result is stored in the INSTALLATION file and re-used next time.
     */
    public static synchronized MobileDeviceInfo.DeviceUUID getDeviceUuid() {
        MobileDeviceInfo.DeviceUUID uuid;
        // Cached after the first successful read, so the file is read at most once per process.
        if (cachedUuid == null) {
            File installation = new File(App.getAppContext().getFilesDir(), "INSTALLATION");
            try {
                // The file is created only when absent. Later runs always read it back, so the id
                // stays the same across restarts even if the hardware values change.
                if (!installation.exists())
                    writeUuidFile(installation);
                uuid = readUuidFile(installation);
                cachedUuid = uuid;
            } catch (InvalidClassException e) {
                // The stored object no longer matches the current class. The file is deleted and
                // the method calls itself to write and read a new id, which changes the device id.
                installation.delete();
                uuid = getDeviceUuid();
            } catch (Exception e) {
                // Any other failure surfaces as an unchecked exception to the caller.
                throw new RuntimeException(e);
            }
        } else {
            uuid = cachedUuid;
        }
        return uuid;
    }


    /**
     * Reads MobileDeviceInfo.DeviceUUID object from defined file
     *
     * @param installation - file to read UUID from
     * @return MobileDeviceInfo.DeviceUUID object
     * @throws IOException            - something weird happens with file
     * @throws ClassNotFoundException - class of the stored object is unknown
     */
    private static MobileDeviceInfo.DeviceUUID readUuidFile(File installation) throws IOException,
            ClassNotFoundException {
        MobileDeviceInfo.DeviceUUID result;
        try (FileInputStream file = new FileInputStream(installation);
             ObjectInputStream input = new ObjectInputStream(file)) {
            result = (MobileDeviceInfo.DeviceUUID) input.readObject();
        }
        return result;
    }

    /**
     * creates uuid using available hardware in different combinations
     *
     * @return DeviceUUID (contains UUID as MD5 hash and description of UUID method)
     */
    private static MobileDeviceInfo.DeviceUUID createUuid() {
        // Sources are tried in order: MAC address, Build.SERIAL, ANDROID_ID, build fields. Only
        // the first usable one is hashed, and type records which one was used.
        MobileDeviceInfo.DeviceUUID uuid = new MobileDeviceInfo.DeviceUUID();
        // Try HW mac address as first option
        String macAddress = getMacAddress();
        if (macAddress != null) {
            uuid.type = MobileDeviceInfo.DeviceUUID.Type.HWIFACE;
            uuid.uuid = md5Hex(macAddress);
        } else {
            // Try built-in serial number
            String serialNumber = Build.SERIAL;
            if (serialNumber != null) {
                uuid.type = MobileDeviceInfo.DeviceUUID.Type.BUILD_SERIAL;
                uuid.uuid = md5Hex(serialNumber);
            } else {
                // Try Android ID
                String androidId = Settings.Secure.getString(App.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // An empty ANDROID_ID is treated like a missing one.
                if (androidId != null && androidId.length() > 0) {
                    uuid.type = MobileDeviceInfo.DeviceUUID.Type.ANDROID_ID;
                    uuid.uuid = md5Hex(androidId);
                } else {
                    // Combination of hardware details
                    String hardwareUniqueStamp = Build.HARDWARE + Build.BRAND + Build.MANUFACTURER + Build.BOARD + Build.SERIAL + Build.ID;
                    // The value comes from the build fields listed above, so devices with
                    // identical fields get the same id.
                    uuid.type = MobileDeviceInfo.DeviceUUID.Type.RANDOMUUID;
                    uuid.uuid = md5Hex(hardwareUniqueStamp);

                }
            }
        }
        return uuid;
    }

    /**
     * Creates UUID and stores it into instance of provided file
     *
     * @param installation - file where UUID will be stored
     * @throws IOException - happens in case of some file-related system failure
     */
    private static void writeUuidFile(File installation) throws IOException {
        MobileDeviceInfo.DeviceUUID uuid = createUuid();
        // Java serialization is used, so readUuidFile can only read the file back with the same
        // DeviceUUID class.
        ObjectOutputStream ostream = new ObjectOutputStream(new FileOutputStream(installation));
        ostream.writeObject(uuid);
        ostream.close();
    }

    private final static String getMacAddress() {
        // The WLAN interface is preferred, and the active interface is used only when there is
        // none.
        NetworkInterface iface = NetworkUtils.findWlanInterface();
        if (iface == null)
            iface = NetworkUtils.findActiveInterface();
        if (iface != null) {
            try {
                byte[] macAddress = iface.getHardwareAddress();
                // Only 6-byte addresses are accepted. Anything else returns null and sends
                // createUuid on to the serial number.
                if (macAddress == null || macAddress.length != 6) {
                    return null;
                }
                return formatMacAddress(macAddress);
            } catch (SocketException e) {
                Logger.errorWithThrowable(TAG, "Error getting UUID: " + e.getMessage(), e);
            }
        }
        return null;
    }

}
