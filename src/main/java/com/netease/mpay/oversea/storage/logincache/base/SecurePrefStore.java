package com.netease.mpay.oversea.storage.logincache.base;

import android.content.Context;
import android.os.Environment;

import com.netease.mpay.oversea.widget.log.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A store that also keeps a file of its own: in shared storage, where the games on a device find
 * it, or in the app's files when inAppDir is set.
 */
public class SecurePrefStore extends PrefStoreBase {
    private final File file;

    protected SecurePrefStore(Context context, String userId, String fileName, boolean inAppDir) {
        super(context, userId);
        file = new File(inAppDir ? context.getFilesDir() : Environment.getExternalStorageDirectory(), fileName);
    }

    protected void writeData(byte[] data) {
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
