/*
 * Adds one file to a game id's preferences store. The file path is fixed in the constructor.
 * writeData replaces the file's content with the bytes given, and readData returns them whole. The
 * bytes are written as given, so encrypting them with fileKey is the caller's job.
 */
package com.netease.mpay.oversea.storage.logincache.base;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.widget.log.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A store that also keeps a file of its own: in shared storage, where the games on a device find
 * it, or in the app's files when inAppDir is set. The file is encrypted with fileKey, which every
 * game id on this device shares: it is made from the device's ANDROID_ID, so it is the same after
 * the preferences (and their own key) are cleared.
 */
public class SecurePrefStore extends PrefStoreBase {
    private final File file;
    protected final String fileKey;

    protected SecurePrefStore(Context context, String userId, String fileName, boolean inAppDir) {
        super(context, userId);
        file = new File(inAppDir ? context.getFilesDir() : Environment.getExternalStorageDirectory(), fileName);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // A null ANDROID_ID is hashed as the text "null". The first 16 bytes of the SHA-256
            // digest form an AES-128 key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
            fileKey = Base64Codec.encode(Arrays.copyOf(digest, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void writeData(byte[] data) {
        // Opening the stream truncates the file. A failed write is only logged, so callers are not
        // told of it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger.printException(e);
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    protected byte[] readData() {
        if (!file.isFile()) {
            return null;
        }
        // The size is read once before the file is opened. If the file shrinks meanwhile,
        // readFully throws EOFException and the method returns null.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return data;
        } catch (IOException e) {
            Logger.printException(e);
            return null;
        }
    }
}
