/*
 * Keeps a game's login records encrypted in its preferences. getInstance hands out one shared
 * store and replaces it whenever a different id is asked for. saveRecord and saveAlternateRecord
 * write under two fixed names.
 */
package com.netease.mpay.oversea.storage.backup;

import android.content.Context;

import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.model.LoginInfo;

/**
 * The full login record of a game, kept encrypted before a store reduces it; client types 100
 * and 101 have a record of their own.
 */
public class EncryptedStore extends PrefStoreBase {
    private static EncryptedStore instance;

    private EncryptedStore(Context context, String userId) {
        super(context, userId);
    }

    public static synchronized EncryptedStore getInstance(Context context, String userId) {
        // Only the latest id is cached, so alternating ids builds a new store on every call.
        if (instance == null || !instance.userId.equals(userId)) {
            instance = new EncryptedStore(context, userId);
        }
        return instance;
    }

    public void saveRecord(LoginInfo info) {
        save("record", info);
    }

    public void saveAlternateRecord(LoginInfo info) {
        save("alternate_record", info);
    }

    private void save(String name, LoginInfo info) {
        // The record is turned to bytes, encrypted with this store's key and saved as Base64 text.
        // apply writes it to disk in the background.
        prefs.edit().putString(name, Base64Codec.encode(encrypt(secretKey, info.toBytes()))).apply();
    }
}
