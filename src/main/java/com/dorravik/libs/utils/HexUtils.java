package com.dorravik.libs.utils;

/**
 * Hex dumps of byte arrays for the logs.
 */
public class HexUtils {
    /**
     * Two upper-case hex digits per byte, no separators; "" for null.
     */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
