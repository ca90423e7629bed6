/*
 * With a Google account signed in before each test, these tests check three behaviours. LogoutFlow
 * must report a server error only through its error callback and keep the stored account.
 * RoleInfoSyncer must store role JSON at the server and report both a success and a failure. The
 * device id read for a game must stay the same after SessionManager is initialised for it.
 */
package com.netease.mpay.oversea.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.mpay.oversea.FlowHarness;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.cache.session.SessionManager;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.sync.RoleInfoSyncer;
import com.netease.mpay.oversea.sync.model.RoleSyncResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.SdkServer;

/** A failed server logout, role sync's answers and the device id, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest extends FlowHarness {
    private SdkServer.Account signedIn;

    @Before
    public void signInGoogle() {
        signedIn = signIn(AccountType.GOOGLE);
    }

    @Test
    public void aFailedServerLogoutReachesOnErrorAndKeepsTheAccount() throws Exception {
        // Replacing the logout endpoint with an error answer drives the flow into its failure
        // path, so heard ends up with the error and no "done".
        server.handle("account/logout", p -> SdkServer.error(500, "unavailable"));
        new LogoutFlow().start(host, (code, message) -> heard.add("error " + code), () -> heard.add("done"));
        await(() -> !heard.isEmpty());
        assertEquals("[error 500]", heard.toString());
        // The stored account is still valid, so the failure path does not clear the signed-in
        // state.
        assertTrue(stored().isValid());
    }

    @Test
    public void aRoleSyncStoresTheRoleAtTheServerAndAFailureGivesItsSummary() throws Exception {
        final List<RoleSyncResult> results = new ArrayList<>();
        RoleInfoSyncer.RoleInfoSyncCallback callback = new RoleInfoSyncer.RoleInfoSyncCallback() {
            @Override
            public void onSuccess(RoleSyncResult result, String cache) {
                results.add(result);
                // Both outcomes go into heard, so the test can count callbacks in one list whether
                // the sync succeeded or failed.
                heard.add(cache);
            }

            @Override
            public void onFailure(int errorCode, String cache, String summary) {
                heard.add(summary);
            }
        };
        LoginInfo account = stored();
        new RoleInfoSyncer(host, game, account, "r1", "{\"role_id\":\"r1\"}", callback).execute();
        // Waits for the first callback. The result must carry the role id, the server must hold
        // the JSON under the account's uid, and the cache string must name both role and uid.
        await(() -> heard.size() == 1);
        assertEquals("r1", results.get(0).roleId);
        assertEquals("{\"role_id\":\"r1\"}", server.roles.get(signedIn.uid));
        assertEquals("role r1 of uid " + signedIn.uid + ": {\"role_id\":\"r1\"}", heard.get(0));

        // A null role id must make the sync fail, and the summary must carry code 1501 and its
        // message.
        new RoleInfoSyncer(host, game, account, null, "{}", callback).execute();
        await(() -> heard.size() == 2);
        assertEquals("role sync failed: 1501 no role id", heard.get(1));
    }

    @Test
    public void theDeviceIdIsMadeOnceForAGame() {
        AccountLoader loader = new AccountLoader(host, game);
        String deviceId = loader.channels().getInfo().deviceId;
        assertNotNull(deviceId);
        // Initialising SessionManager after the first read must not replace the id, so a second
        // read through the same loader equals the first.
        SessionManager.getInstance().init(host, game);
        assertEquals(deviceId, loader.channels().getInfo().deviceId);
    }
}
