/*
 * Exercises LoginInfoStore on the SharedPreferences of game id game1: saving and reading a login,
 * falling back to an older copy outside preferences, logout, the rules for saving a minor's login,
 * and how the session's account id and type follow the saved login. Each check writes through one
 * instance and reads through one from fresh(), so it sees only what was persisted. GlobalState's
 * prompt flags are reset first because saveMinorInfo's outcome depends on promptActive.
 */
package com.netease.mpay.oversea.logincache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginInfoStoreTest {
    private static final String GAME = "game1";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both flags live on a process-wide singleton, so a value set in one test (promptActive is
        // set below) would carry into the next.
        GlobalState.getInstance().promptActive = false;
        GlobalState.getInstance().promptChecked = false;
    }

    /** A new store instance, reading only what was persisted. */
    private LoginInfoStore fresh() {
        // Requesting another game id first makes the following call for GAME build a new instance
        // instead of returning the cached one.
        LoginInfoStore.getInstance(app, "other");
        return LoginInfoStore.getInstance(app, GAME);
    }

    private SharedPreferences prefs() {
        // This is the preferences file the store writes to; the tests read and remove its "data"
        // and "account" keys directly.
        return app.getSharedPreferences("mpay_oversea_" + GAME, Context.MODE_PRIVATE);
    }

    private static LoginInfo login(String uid, AccountType type, String accountId, boolean minor) {
        // Tokens are derived from the uid (uid u1 gives tok-u1 and refresh-u1), so assertions can
        // tell which login was stored.
        return new LoginInfo.Builder(uid, "tok-" + uid, "refresh-" + uid, accountId, type, "name", null, true)
                .setClientType(102).setWeight(2).setMinor(minor).build();
    }

    @Test
    public void savedLoginReadsBackFromPreferencesThenFromLegacyFile() {
        fresh().saveLoginInfo(login("u1", AccountType.GOOGLE, "acc1", false));
        // The "data" value is Base64 text, yet even decoded it must not contain the token in
        // clear.
        assertFalse(new String(Base64Codec.decode(prefs().getString("data", ""))).contains("tok-u1"));

        LoginInfo read = fresh().getLoginInfo();
        assertEquals("u1", read.uid);
        assertEquals("tok-u1", read.token);

        // With both keys gone and no storage permission, the store finds nothing to read.
        prefs().edit().remove("data").remove("account").commit();
        assertNull(fresh().getLoginInfo());

        // Once the permission is granted, the store finds the older copy. That copy yields uid,
        // account id and type but no token, and it is written back into preferences under
        // "account".
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        read = fresh().getLoginInfo();
        assertEquals("u1", read.uid);
        assertEquals("acc1", read.accountId);
        assertEquals(AccountType.GOOGLE, read.accountType);
        assertNull(read.token);
        assertTrue(prefs().contains("account"));
    }

    @Test
    public void logoutKeepsGuestWithTokensClearedAndRemovesOtherLogins() {
        LoginInfoStore store = fresh();
        store.saveLoginInfo(login("g1", AccountType.GUEST, "acc1", false));
        // A guest survives logout: the uid stays, both tokens are cleared and tokenInvalid is set.
        store.logout();
        LoginInfo guest = fresh().getLoginInfo();
        assertEquals("g1", guest.uid);
        assertNull(guest.token);
        assertNull(guest.refreshToken);
        assertTrue(guest.tokenInvalid);

        store = fresh();
        store.saveLoginInfo(login("u2", AccountType.GOOGLE, "acc2", false));
        // A non-guest login is removed, both from this instance and from the older copy that the
        // permission grant below exposes.
        store.logout();
        assertNull(store.getLoginInfo());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(fresh().getLoginInfo());
    }

    @Test
    public void minorLoginIsPromotedOnlyUnderTheThreeConditions() {
        LoginInfoStore store = fresh();
        // First case: an adult is logged in and a different minor account arrives under LOGIN. The
        // adult stays, in memory and on disk, with its token.
        store.saveLoginInfo(login("adult", AccountType.GOOGLE, "acc1", false));
        store.saveMinorInfo(login("kid", AccountType.GOOGLE, "acc2", true), LaunchMode.LOGIN);
        assertEquals("adult", store.getLoginInfo().uid);
        assertEquals("tok-adult", fresh().getLoginInfo().token);

        store = fresh();
        // Loads the adult into this instance before the same uid arrives flagged as a minor.
        store.getLoginInfo();
        store.saveMinorInfo(login("adult", AccountType.GOOGLE, "acc1", true), LaunchMode.LOGIN);
        LoginInfo saved = fresh().getLoginInfo();
        // For the same uid now marked minor, the stored login keeps the account but loses its
        // token and is marked invalid.
        assertTrue(saved.tokenInvalid);
        assertNull(saved.token);

        store = fresh();
        // Under START_NEW_GAME, the minor's login replaces whatever was stored.
        store.saveMinorInfo(login("kid", AccountType.GOOGLE, "acc2", true), LaunchMode.START_NEW_GAME);
        assertEquals("kid", fresh().getLoginInfo().uid);

        store = fresh();
        // With promptActive set, a minor arriving under LOGIN is saved as well.
        GlobalState.getInstance().promptActive = true;
        store.saveMinorInfo(login("kid2", AccountType.GOOGLE, "acc3", true), LaunchMode.LOGIN);
        assertEquals("kid2", fresh().getLoginInfo().uid);
    }

    @Test
    public void sessionFollowsTheLoginsAccountIdAndType() {
        fresh().saveLoginInfo(login("u1", AccountType.GOOGLE, "acc1", false));
        LoginInfoStore store = fresh();
        assertEquals("acc1", store.getSessionInfo().accountId);
        assertEquals(AccountType.GOOGLE, store.getLoginType());

        // An empty account id leaves the session's acc1 in place, while the login type still
        // switches to FACEBOOK.
        store.saveLoginInfo(login("u2", AccountType.FACEBOOK, "", false));
        store = fresh();
        assertEquals("acc1", store.getAccountId());
        assertEquals(AccountType.FACEBOOK, store.getLoginType());
    }
}
