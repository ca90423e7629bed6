package com.netease.mpay.oversea.safemail.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.login.RequestFactory;
import com.netease.mpay.oversea.login.request.TokenLoginRequest;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.net.response.SendMailCodeResult;
import com.netease.mpay.oversea.safemail.api.SubmitMailCodeResult;
import com.netease.mpay.oversea.safemail.model.VerifyMailCodeResult;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.ChannelInfo;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.callback.LoginCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stub.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class MailRequestTest {
    private static final String MAIL = "player@example.com";

    private final String game = "game" + System.nanoTime();
    private SdkServer server;
    private Activity activity;
    private SdkServer.Account account;
    private AccountLoader loader;

    /** Records what a request reported. */
    private class Outcome<T> extends RequestCallback<T> {
        T result;
        ErrorInfo failure;
        ErrorInfo authExpired;
        boolean done;

        Outcome() {
            super(activity, game, LaunchMode.SECURITY_EMAIL);
        }

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(ErrorInfo info) {
            failure = info;
            done = true;
        }

        @Override
        public void onAuthExpired(ErrorInfo info) {
            authExpired = info;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalState.getConfig().init(activity, "app-key", new GameConfig(game, server.url()));
        account = server.newAccount(AccountType.GUEST.getCode());
        loader = new AccountLoader(activity, game);
        loader.accounts().saveLoginInfo(new LoginInfo.Builder(account.uid, account.token, null, null,
                AccountType.GUEST, null, null, true).build());
        ChannelInfo device = new ChannelInfo();
        device.userId = game;
        device.deviceId = "device-1";
        loader.channels().saveInfo(device);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(Outcome<?> outcome) throws InterruptedException {
        for (int i = 0; i < 250 && !outcome.done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("reported", true, outcome.done);
    }

    private String sendBindCode() throws InterruptedException {
        Outcome<SendMailCodeResult> sent = new Outcome<>();
        new MailVerifyTask(activity, game, account.uid, account.token, sent).withSecret(MAIL).execute();
        await(sent);
        assertNotNull(sent.result);
        return server.mailCode(MAIL);
    }

    private Outcome<SubmitMailCodeResult> submitBind(String code) throws InterruptedException {
        Outcome<SubmitMailCodeResult> submitted = new Outcome<>();
        new MailSubmitTask(activity, game, account.uid, account.token, submitted).withKeyValue(MAIL, code).execute();
        await(submitted);
        return submitted;
    }

    @Test
    public void bindCodeSubmittedBindsSafeMailOnServerAndAccount() throws Exception {
        Outcome<SubmitMailCodeResult> submitted = submitBind(sendBindCode());

        assertEquals(MAIL, submitted.result.safeMail);
        assertEquals(MAIL, server.accounts.get(account.uid).safeMail);
        LoginInfo stored = loader.accounts().getLoginInfo();
        assertEquals(MAIL, stored.safeMail);
        assertEquals(account.token, stored.token);
    }

    @Test
    public void wrongCodeFailsAndStoresNothing() throws Exception {
        String code = sendBindCode();

        Outcome<SubmitMailCodeResult> submitted = submitBind(code.equals("000000") ? "111111" : "000000");

        assertEquals(1206, submitted.failure.code);
        assertNull(server.accounts.get(account.uid).safeMail);
        assertNull(loader.accounts().getLoginInfo().safeMail);
    }

    @Test
    public void verifiedRetrieveCodeGivesUidAndTokenThatLogIn() throws Exception {
        server.accounts.get(account.uid).safeMail = MAIL;
        Outcome<SendMailCodeResult> sent = new Outcome<>();
        new MailVerifyTask(activity, game, "", "", sent).withPassword(MAIL).execute();
        await(sent);
        Outcome<VerifyMailCodeResult> verified = new Outcome<>();
        new VerifyMailCodeRequest(activity, game, server.mailCode(MAIL), MAIL, verified).execute();
        await(verified);
        assertEquals(account.uid, verified.result.userId);

        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new StringParam("user_id", verified.result.userId));
        params.add(new StringParam("token", verified.result.token));
        final ServerError[] login = new ServerError[1];
        new TokenLoginRequest(activity, game, RequestFactory.buildLoginParams(AccountType.TOKEN, null, null, null, true,
                LaunchMode.LOGIN, params), false, new LoginCallback() {
            @Override
            public void onLoginSuccess(String transitionalSessionId, ServerError error, boolean reSubmit) {
                login[0] = error;
            }

            @Override
            public void onFailure(ErrorInfo info) {
            }

            @Override
            public void onError(ErrorInfo info) {
            }

            @Override
            public void onPopup(int popupType, ErrorInfo info) {
            }
        }).execute();
        for (int i = 0; i < 250 && login[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(account.uid, login[0].uid);
        assertEquals(server.accounts.get(account.uid).token, login[0].token);
    }

    @Test
    public void replacedTokenReachesOnAuthExpiredAndWipesStoredToken() throws Exception {
        String oldToken = account.token;
        server.issueToken(account);

        Outcome<SendMailCodeResult> sent = new Outcome<>();
        new MailVerifyTask(activity, game, account.uid, oldToken, sent).withSecret(MAIL).execute();
        await(sent);

        assertEquals(ServerError.AUTH_EXPIRED, sent.authExpired.code);
        assertNull(loader.accounts().getLoginInfo().token);
    }
}
