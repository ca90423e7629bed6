/*
 * Checks that a device-info record which decrypts under game1's key but holds no valid record is
 * read back as an empty ChannelInfo rather than as null.
 */
package com.netease.mpay.oversea.logincache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.model.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoStoreTest {

    @Test
    public void aRecordThatDecryptsButDoesNotParseReadsAsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // Sealed with the game id's own key, as the store seals its records.
        new PrefStoreBase(app, "game1") {
            {
                // The instance initializer runs inside the subclass, so it can use the base
                // class's prefs, secretKey and encrypt. commit() writes synchronously, so the
                // store's later read sees the value.
                prefs.edit().putString("dev", Base64Codec.encode(encrypt(secretKey, "not a record".getBytes()))).commit();
            }
        };

        // Asking for another game id first makes the game1 call below read from preferences, not
        // from an instance already held in memory.
        DeviceInfoStore.getInstance(app, "other");
        ChannelInfo info = DeviceInfoStore.getInstance(app, "game1").getInfo();

        assertNotNull(info);
        assertNull(info.deviceId);
    }
}
