/*
 * Gathers device identity and network details: the Android ID, the Bluetooth name, MAC and IP
 * addresses, and a build summary. It also provides helpers for hex encoding, UTF-8 bytes and
 * reading a whole file as text. getDeviceInformation ties these together: it calls getMACAddress
 * and getIPAddress and joins the results into one "<br>"-separated string, which it logs and
 * returns. Every method is static and the class keeps no state.
 */
package com.dorvira.android.Utility;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dorvira.android.helper.LogHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;

public class DeviceUtility {
    public static String getDeviceIdString(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        // getDefaultAdapter returns null on devices without Bluetooth, so the name falls back to
        // an empty string.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        return defaultAdapter == null ? "" : defaultAdapter.getName();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns the signed byte into 0–255, so -1 becomes 255 and prints "FF"
            // with no sign extension. Values below 16 get a leading zero, so 10 becomes "0A" and
            // every byte stays two digits.
            int value = bytes[i] & 255;
            if (value < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(value).toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] getUTF8Bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            // Returns null instead of throwing, so callers must check the result.
            return null;
        }
    }

    /**
     * Reads the file in 1024-byte chunks into memory and returns it as one string. An IOException
     * from opening or reading reaches the caller, while errors on close are swallowed.
     */
    public static String loadFileAsString(String path) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(path), 1024);
        try {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            int totalRead = 0;
            boolean hasUtf8Bom = false;
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read != -1) {
                    // Skip a UTF-8 byte order mark at the start of the file
                    if (totalRead == 0 && buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65) {
                        byteArrayOutputStream.write(buffer, 3, read - 3);
                        hasUtf8Bom = true;
                    } else {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    totalRead += read;
                } else {
                    // A file that began with a BOM is decoded as UTF-8; otherwise the platform
                    // default charset is used.
                    if (hasUtf8Bom) {
                        return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                    }
                    return new String(byteArrayOutputStream.toByteArray());
                }
            }
        } finally {
            try {
                bufferedInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // A null name matches the first interface listed, and other names compare ignoring
                // case. The first match decides the result: if it has no hardware address, "" is
                // returned without trying other interfaces.
                if (interfaceName == null || networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null) {
                        return "";
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        // Each byte becomes two uppercase hex digits and a colon, so {0x0A, 0x1B}
                        // gives "0A:1B:", and the trailing colon is removed below.
                        sb.append(String.format("%02X:", b));
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
        }
        // Reached when no interface matches or the enumeration throws.
        return "";
    }

    public static String getIPAddress(boolean useIPv4) {
        try {
            // Scans interfaces and their addresses in enumeration order and returns the first
            // non-loopback address of the requested family. It returns "" if none is found or an
            // exception occurs.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress();
                        // ':' appears only in IPv6 text forms.
                        boolean isIPv4 = hostAddress.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4) {
                                return hostAddress;
                            }
                        } else if (!isIPv4) {
                            // Drop the zone suffix of an IPv6 address
                            int indexOf = hostAddress.indexOf('%');
                            // For example, "fe80::1%wlan0" becomes "FE80::1".
                            return indexOf < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, indexOf).toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getDeviceInformation() {
        String displayName = TimeZone.getDefault().getDisplayName();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The code name is the name of the VERSION_CODES field whose value is SDK_INT.
        String version = Build.VERSION.RELEASE;
        // Field.getInt(null) throws for fields that are not static ints, and the catch skips them.
        // If several fields match, the last one scanned wins; if none do, version stays the bare
        // release string.
        for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) version = Build.VERSION.RELEASE + " " + field.getName();
            } catch (Exception e) {
                // not a static int field
            }
        }
        String macAddress = getMACAddress("wlan0");
        getMACAddress("eth0");
        String header = ("TimeZone : " + displayName + " <br>") + "Manufacture : " + manufacturer + " <br>";
        // Each entry is a label and value ending in an HTML "<br>" tag.
        String body = (((header + "Model    : " + model + " <br>") + "Version  : " + version + " <br>") + "Wifi Mac : " + macAddress + " <br>") + "IP v4    : " + getIPAddress(true) + " <br>";
        String info = (body + "IP v6    : " + getIPAddress(false) + " <br>") + "";
        // The full summary is logged before it is returned.
        LogHelper.log("device info : ", info);
        return info;
    }
}
