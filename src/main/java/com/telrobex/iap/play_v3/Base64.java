/*
 * Encodes bytes as a single line of base64 by calling the platform codec with NO_WRAP.
 */
package com.telrobex.iap.play_v3;

/**
 * Base64 without line breaks.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
