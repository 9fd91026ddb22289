package com.dalvenex.dealbunny.android.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OPUtils {
    /**
     * Same lowercase hex as DigestUtils: two characters per byte, high nibble first.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) buf.append(
                        (char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * ISO-8859-1 gives one byte per char, so text.length() spans all bytes; null input and
     * failures return "".
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] md5hash = md.digest();
            return convertToHex(md5hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the MAC (Media Access Control) address of the Android device hardware, without
     * whitespaces.
     *
     * @param context
     *         This is needed to access the WifiManager system service.
     */
    public static String getMacAddress(Context context) {
        // With a null default, a missing or blank address comes back as null, not "".
        return sanitizeString(getRawMacAddress(context), null);
    }

    /**
     * Sources are tried in order: wlan0 file, eth0 file, then WifiManager. The first non-null
     * wins, even if it is empty.
     */
    protected static String getRawMacAddress(Context context) {
        /* Try to load if the device is wifi-connected */
        String wlan0 = loadAddress("wlan0");
        if (wlan0 != null)
            return wlan0;

        /* Network port */
        String eth0 = loadAddress("eth0");
        if (eth0 != null)
            return eth0;

        /* WifiManager dependency */
        try {
            // Any failure here, including a missing service, falls through to the empty string.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            if (macAddress != null)
                return macAddress;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Simply loads a MAC address from the given interface.
     */
    protected static String loadAddress(String interfaceName) {
        // Returns the file's raw text including any trailing newline, or null if it cannot be
        // read.
        try {
            String filePath = "/sys/class/net/" + interfaceName + "/address";
            StringBuilder fileData = new StringBuilder(1000);
            BufferedReader reader = new BufferedReader(new FileReader(filePath), 1024);
            char[] buf = new char[1024];
            int numRead;
            String readData;
            while ((numRead = reader.read(buf)) != -1) {
                readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            reader.close();
            return fileData.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Processes a MAC string, returns default value if empty or null.
     *
     * @param macString
     *         the MAC address
     * @param defaultString
     *         the default value, can be null
     *
     * @return the MAC address, without whitespaces
     */
    private static String sanitizeString(String macString, String defaultString) {
        // Whitespace is stripped, e.g. "aa:bb:cc:dd:ee:ff\n" becomes "aa:bb:cc:dd:ee:ff"; an empty
        // result falls back to defaultString.
        String trimmedString = TextUtils.isEmpty(macString) ? defaultString : macString;
        if (TextUtils.isEmpty(trimmedString)) {
            return defaultString;
        }

        trimmedString = trimmedString.replaceAll("\\s", "");
        trimmedString = trimmedString.replaceAll("\\r", "");
        trimmedString = trimmedString.replaceAll("\\n", "");

        return TextUtils.isEmpty(trimmedString) ? defaultString : trimmedString;
    }
}
