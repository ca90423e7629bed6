/*
 * Checks the per-game stores behind AccountLoader for game id game2. DeviceInfoStore is exercised
 * saving, reloading, falling back to its older copy and clearing. AccountLoader is checked reading
 * back the login, device info and role that were written through the stores. dropInstances runs
 * before each read so that every check sees only what reached storage, not objects kept from an
 * earlier getInstance.
 */
package com.netease.mpay.oversea.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.logincache.DeviceInfoStore;
import com.netease.mpay.oversea.logincache.LoginInfoStore;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.ChannelInfo;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.role.RoleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountLoaderTest {
    private static final String GAME = "game2";
    private Activity activity;

    @Before
    public void setUp() {
        // A created Activity serves as the Context. Dropping instances here keeps GAME stores from
        // a previous test out of this one.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        dropInstances();
    }

    /** Makes the next getInstance for GAME build new stores that read only what was persisted. */
    private void dropInstances() {
        LoginInfoStore.getInstance(activity, "other");
        DeviceInfoStore.getInstance(activity, "other");
    }

    private DeviceInfoStore freshDevices() {
        dropInstances();
        return DeviceInfoStore.getInstance(activity, GAME);
    }

    @Test
    public void deviceStoreSavesReadsFromAFreshInstanceAndClears() {
        ChannelInfo info = new ChannelInfo();
        info.deviceId = "dev1";
        freshDevices().saveInfo(info);
        assertEquals("dev1", freshDevices().getInfo().deviceId);

        SharedPreferences prefs = activity.getSharedPreferences("mpay_oversea_" + GAME, Context.MODE_PRIVATE);
        // With "dev" removed and the external-storage permission granted, the store recovers dev1
        // from its older copy and writes "dev" back into preferences.
        prefs.edit().remove("dev").commit();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("dev1", freshDevices().getInfo().deviceId);
        assertTrue(prefs.contains("dev"));

        freshDevices().clearInfo();
        // After clearInfo, getInfo still returns an object, just one without a device id.
        assertNull(freshDevices().getInfo().deviceId);
    }

    @Test
    public void loaderReadsWhatTheStoresWrote() {
        LoginInfoStore.getInstance(activity, GAME).saveLoginInfo(new LoginInfo.Builder("u1", "tok", null, "acc1",
                AccountType.GUEST, "name", null, true).build());
        ChannelInfo info = new ChannelInfo();
        info.deviceId = "dev1";
        DeviceInfoStore.getInstance(activity, GAME).saveInfo(info);
        RoleData role = new RoleData("u1");
        role.update("host", "hero");
        // Roles are written through a separate AccountLoader; update's second argument is the
        // value later read back as the nickname.
        new AccountLoader(activity, GAME).roles().saveRole(role);
        // Drops the cached stores so the new loader below reads from storage.
        dropInstances();

        AccountLoader loader = new AccountLoader(activity, GAME);
        assertEquals("tok", loader.accounts().getLoginInfo().token);
        assertEquals("dev1", loader.channels().getInfo().deviceId);
        assertEquals("hero", loader.roles().findRole("u1").nickname);
        // A uid with no saved role gives null rather than an empty role.
        assertNull(loader.roles().findRole("u2"));
    }
}
