/*
 * Wraps Android's Base64 without line breaks, and adds a null-tolerant decode, an MD5 digest and
 * an unpadded URL-safe encoding.
 */
package com.netease.mpay.oversea.storage.codec;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Null for null or malformed input.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] md5encode(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    public static String base64urlEncode(byte[] data) {
        // URL_SAFE writes "-" and "_" for "+" and "/", and NO_PADDING drops "=", so 1 byte gives 2
        // characters instead of 4.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
