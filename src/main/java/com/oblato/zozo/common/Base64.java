package com.oblato.zozo.common;

/**
 * Base64 text of a byte array (standard alphabet, with padding, no line breaks).
 */
public class Base64 {

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
