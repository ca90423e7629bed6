package com.netease.mpay.oversea.logincache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.model.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoStoreTest {

    @Test
    public void aRecordThatDecryptsButDoesNotParseReadsAsEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInfoStore.getInstance(app, "game1");
        SharedPreferences prefs = app.getSharedPreferences("mpay_oversea_game1", Context.MODE_PRIVATE);
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64Codec.decode(prefs.getString("key", null)), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal("not a record".getBytes());
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        prefs.edit().putString("dev", Base64Codec.encode(data)).commit();

        DeviceInfoStore.getInstance(app, "other");
        ChannelInfo info = DeviceInfoStore.getInstance(app, "game1").getInfo();

        assertNotNull(info);
        assertNull(info.deviceId);
    }
}
