/*
 * Opens a game id's private preferences and makes sure they hold a random 16-byte AES key, which
 * subclasses pass to encrypt and decrypt. Encrypted data is a 12-byte IV followed by the GCM
 * cipher text and its 16-byte tag. Both methods return null instead of throwing.
 */
package com.netease.mpay.oversea.storage.logincache.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.storage.codec.Base64Codec;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SharedPreferences of one game id, with the AES key that is made for it on first use and
 * kept in them.
 */
public class PrefStoreBase {
    private static final int IV_LENGTH = 12;

    protected final String userId;
    protected final SharedPreferences prefs;
    protected final String secretKey;

    protected PrefStoreBase(Context context, String userId) {
        this.userId = userId;
        prefs = context.getSharedPreferences("mpay_oversea_" + userId, Context.MODE_PRIVATE);
        String key = prefs.getString("key", null);
        if (key == null) {
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            key = Base64Codec.encode(raw);
            // commit writes the key before the constructor returns, so the key is stored before
            // anything is encrypted with it. Losing the key would leave all data encrypted with it
            // unreadable.
            prefs.edit().putString("key", key).commit();
        }
        secretKey = key;
    }

    /**
     * AES-GCM; the random IV is written before the cipher text.
     */
    protected byte[] encrypt(String key, byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call keeps GCM from reusing an IV under the same key.
            new SecureRandom().nextBytes(iv);
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            // For 20 bytes of data, doFinal gives 36 bytes (20 plus the 16-byte tag), so the
            // result is 12 + 36 = 48 bytes.
            byte[] result = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the data is missing, altered or made with another key.
     */
    protected byte[] decrypt(String key, byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Data shorter than the IV makes arraycopy throw, which ends in null just like a
            // failed tag check.
            System.arraycopy(data, 0, iv, 0, IV_LENGTH);
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64Codec.decode(key), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
