/*
 * Tells whether a string is null or has no characters.
 */
package com.obnoto.fingerprintdesktopclient.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

}
