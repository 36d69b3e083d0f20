package com.obnoto.fingerprintdesktopclient.utils;

import java.util.ResourceBundle;

/**
 * Texts shown to the user, from the translations bundle.
 */
public class TranslateUtil {

    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("translations");

    public static String get(String key) {
        return TEXTS.getString(key);
    }

}
