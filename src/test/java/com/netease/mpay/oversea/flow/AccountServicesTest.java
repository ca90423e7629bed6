package com.netease.mpay.oversea.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.api.user.RefreshRequest;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.cache.session.SessionManager;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.sync.RoleInfoSyncer;
import com.netease.mpay.oversea.sync.model.RoleSyncResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.SdkServer;

/** Logout, refresh, role sync and the device id, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    private final String game = "game" + System.nanoTime();
    private final List<String> heard = new ArrayList<>();
    private SdkServer server;
    private Activity host;
    private AccountLoader loader;
    private SdkServer.Account signedIn;

    private final GlobalState.SdkCallback onError = (code, message) -> heard.add("error " + code);
    private final RefreshCallback refreshCallback = new RefreshCallback() {
        @Override
        public void onFailure() {
            heard.add("failure");
        }

        @Override
        public void onLogout() {
            heard.add("logout");
        }

        @Override
        public void onSuccess(User user) {
            heard.add("success " + user.token);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalState.getConfig().init(host, "key", new GameConfig(game, server.url()));
        SessionManager.getInstance().init(host, game);
        loader = new AccountLoader(host, game);
        signedIn = server.newAccount(AccountType.GOOGLE.getCode());
        loader.accounts().saveLoginInfo(new LoginInfo.Builder(signedIn.uid, signedIn.token, null, signedIn.uid,
                AccountType.GOOGLE, null, null, true).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logoutEndsTheServerSessionThenTheLocalOneThenRunsDone() throws Exception {
        new LogoutFlow().start(host, onError, () -> heard.add("done " + (loader.accounts().getLoginInfo() == null)));
        await(() -> !heard.isEmpty());
        assertEquals("[done true]", heard.toString());
        assertNull(signedIn.token);
    }

    @Test
    public void aFailedServerLogoutReachesOnErrorAndKeepsTheAccount() throws Exception {
        server.handle("account/logout", p -> SdkServer.error(500, "unavailable"));
        new LogoutFlow().start(host, onError, () -> heard.add("done"));
        await(() -> !heard.isEmpty());
        assertEquals("[error 500]", heard.toString());
        assertTrue(loader.accounts().getLoginInfo().isValid());
    }

    @Test
    public void refreshStoresTheNewTokenAndGivesTheAccount() throws Exception {
        String old = signedIn.token;
        new RefreshRequest(host).refresh(refreshCallback);
        await(() -> !heard.isEmpty());
        assertFalse(old.equals(signedIn.token));
        assertEquals("[success " + signedIn.token + "]", heard.toString());
        assertEquals(signedIn.token, loader.accounts().getLoginInfo().token);
    }

    @Test
    public void aRefusedTokenLogsTheAccountOutOnRefresh() throws Exception {
        server.issueToken(signedIn);
        new RefreshRequest(host).refresh(refreshCallback);
        await(() -> !heard.isEmpty());
        assertEquals("[logout]", heard.toString());
        assertNull(loader.accounts().getLoginInfo());
    }

    @Test
    public void aRoleSyncStoresTheRoleAtTheServerAndAFailureGivesItsSummary() throws Exception {
        final List<RoleSyncResult> results = new ArrayList<>();
        RoleInfoSyncer.RoleInfoSyncCallback callback = new RoleInfoSyncer.RoleInfoSyncCallback() {
            @Override
            public void onSuccess(RoleSyncResult result, String cache) {
                results.add(result);
                heard.add(cache);
            }

            @Override
            public void onFailure(int fail, String cache, String summary) {
                heard.add(summary);
            }
        };
        LoginInfo account = loader.accounts().getLoginInfo();
        new RoleInfoSyncer(host, game, account, "r1", "{\"role_id\":\"r1\"}", callback).execute();
        await(() -> heard.size() == 1);
        assertEquals("r1", results.get(0).roleId);
        assertEquals("{\"role_id\":\"r1\"}", server.roles.get(signedIn.uid));
        assertEquals("role r1 of uid " + signedIn.uid + ": {\"role_id\":\"r1\"}", heard.get(0));

        new RoleInfoSyncer(host, game, account, null, "{}", callback).execute();
        await(() -> heard.size() == 2);
        assertEquals("role sync failed: 1501 no role id", heard.get(1));
    }

    @Test
    public void theDeviceIdIsMadeOnceForAGame() {
        String deviceId = loader.channels().getInfo().deviceId;
        assertNotNull(deviceId);
        SessionManager.getInstance().init(host, game);
        assertEquals(deviceId, loader.channels().getInfo().deviceId);
    }

    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
