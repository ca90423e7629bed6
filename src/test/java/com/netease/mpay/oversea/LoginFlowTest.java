package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.LoginUi;
import com.netease.mpay.oversea.ui.SdkActivity;
import com.netease.mpay.oversea.ui.ThirdPartyAuthUi;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stub.SdkServer;

/** The login flows, started as MpayOverseaApi starts them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private final String game = "game" + System.nanoTime();
    private SdkServer server;
    private Activity host;
    private ActivityController<SdkActivity> controller;
    private Activity sdk;
    private LoginInfo loaded;
    private User loggedIn;
    private boolean finished;

    private final LoginUi.LoginListener callback = new LoginUi.LoginListener() {
        @Override
        public void onAccountLoaded(LoginInfo account) {
            loaded = account;
        }

        @Override
        public void onDialogFinish(User user) {
            finished = true;
        }

        @Override
        public void onFailure(int errorCode, String errorMsg, int errorType) {
        }

        @Override
        public void onLoginSuccess(User user) {
            loggedIn = user;
        }

        @Override
        public void onUserLogout() {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalState.getConfig().init(host, "key", new GameConfig(game, server.url()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guestLoginFromThePageSavesTheAccount() throws Exception {
        LoginLauncher.login(host, new LoginData(LaunchMode.LOGIN, callback));
        show();
        way(R.string.netease_mpay_oversea__login_guest).performClick();
        await(() -> loggedIn != null);
        assertEquals(AccountType.GUEST, loggedIn.accountType);
        assertEquals(loggedIn.uid, stored().uid);
        assertEquals(server.accounts.get(loggedIn.uid).token, stored().token);
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void loginOffersTheStoredAccountWhichLogsInAgain() throws Exception {
        SdkServer.Account account = store(server.newAccount(AccountType.GUEST.getCode()));
        LoginLauncher.login(host, new LoginData(LaunchMode.LOGIN, callback));
        show();
        way(R.string.netease_mpay_oversea__login_continue, account.uid).performClick();
        await(() -> loggedIn != null);
        assertEquals(account.uid, loaded.uid);
        assertEquals(account.uid, loggedIn.uid);
    }

    @Test
    public void channelLoginLogsInTheSignedInIdentityAndKeepsItsAuth() throws Exception {
        LoginLauncher.channelLogin(host, AccountType.GOOGLE.getCode(), new LoginData(LaunchMode.LOGIN_BIND, callback));
        show();
        assertFalse(way(R.string.netease_mpay_oversea__login_guest).isShown());
        await(() -> loggedIn != null);
        assertEquals(AccountType.GOOGLE, stored().accountType);
        assertEquals(loggedIn.uid, stored().uid);
        assertSame(server.accounts.get(loggedIn.uid), server.channelAccounts.values().iterator().next());
        assertTrue(ThirdPartyAuthUi.shouldAutoLogin(host, game));
        ThirdPartyAuthUi.clearAuth(host, game);
        assertFalse(ThirdPartyAuthUi.shouldAutoLogin(host, game));
    }

    @Test
    public void autoLoginLogsTheStoredAccountInAgainWithoutThePage() throws Exception {
        SdkServer.Account account = store(server.newAccount(AccountType.GUEST.getCode()));
        LoginLauncher.autoLogin(host, new LoginData(LaunchMode.AUTO_LOGIN, callback));
        show();
        assertEquals(account.uid, loaded.uid);
        assertFalse(way(R.string.netease_mpay_oversea__login_guest).isShown());
        await(() -> loggedIn != null);
        assertEquals(account.uid, loggedIn.uid);
        assertEquals(account.token, stored().token);
    }

    @Test
    public void switchingReplacesTheStoredAccount() throws Exception {
        SdkServer.Account old = store(server.newAccount(AccountType.GUEST.getCode()));
        LoginLauncher.switchAccount(host, new LoginData(LaunchMode.SWITCH_ACCOUNT, callback));
        show();
        way(R.string.netease_mpay_oversea__login_channel, "Line").performClick();
        await(() -> loggedIn != null);
        assertNotEquals(old.uid, loggedIn.uid);
        assertEquals(loggedIn.uid, stored().uid);
        assertEquals(AccountType.LINE, stored().accountType);
    }

    @Test
    public void aWrongMigrateCodeShowsTheServersErrorAndLogsNothingIn() throws Exception {
        LoginLauncher.migrateCodeLogin(host, new LoginData(LaunchMode.INHERIT_LOGIN, callback));
        show();
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__migrate_code_input)).setText("no-such-code");
        sdk.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("this migrate code belongs to no account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(stored());
        assertNull(loggedIn);
        assertFalse(sdk.isFinishing());
    }

    @Test
    public void closingTheLoginPageReportsDialogFinish() throws Exception {
        // Without a stored account auto login shows the page.
        LoginLauncher.autoLogin(host, new LoginData(LaunchMode.AUTO_LOGIN, callback));
        show();
        assertTrue(way(R.string.netease_mpay_oversea__login_guest).isShown());
        sdk.onBackPressed();
        assertTrue(sdk.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(finished);
        assertNull(loggedIn);
        assertFalse(ApiGuard.isBusy());
    }

    private SdkServer.Account store(SdkServer.Account account) {
        new AccountLoader(host, game).accounts().saveLoginInfo(new LoginInfo.Builder(account.uid, account.token,
                null, account.uid, AccountType.fromCode(account.accountType), null, null, true).build());
        return account;
    }

    private LoginInfo stored() {
        return new AccountLoader(host, game).accounts().getLoginInfo();
    }

    private void show() {
        controller = Robolectric.buildActivity(SdkActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        sdk = controller.get();
        idle();
    }

    // The login page's button showing the string.
    private View way(int text, Object... args) {
        return findText(sdk.getWindow().getDecorView(), sdk.getString(text, args));
    }

    private View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
