package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.server.page.MigrateCodeBuilder;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.SdkActivity;
import com.netease.mpay.oversea.ui.ThirdPartyAuthUi;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;
import com.netease.mpay.oversea.web.WebViewEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signin.ThirdPartySignIn;
import stub.SdkServer;

/** User center, bind center, migrate-code page, bind and unbind for a signed-in guest, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private final String game = "game" + System.nanoTime();
    private final List<String> events = new ArrayList<>();
    private SdkServer server;
    private SdkServer.Account account;
    private Activity host;
    private ActivityController<SdkActivity> controller;
    private Activity sdk;

    private final MpayLoginCallback callback = new MpayLoginCallback() {
        public void onDialogFinish(User user) {
            events.add("finish " + (user == null ? null : user.accountType));
        }

        public void onFailure(int errorCode, String errorMsg, int errorType) {
            events.add("failure " + errorCode);
        }

        public void onLoginSuccess(User user) {
            events.add("login " + user.uid);
        }

        public void onUserLogout() {
            events.add("logout");
        }
    };

    private final MpayBindCallback bindCallback = new MpayBindCallback() {
        public void onBindSuccess(User user) {
            events.add("bound " + user.accountType);
        }

        public void onFailure(int errorCode, String errorMsg) {
            events.add("failure " + errorCode + " " + errorMsg);
        }

        public void onUserLogout() {
        }
    };

    private final UnBindCallback unbindCallback = new UnBindCallback() {
        public void onUnBindSuccess(User user) {
            events.add("unbound " + user.accountType);
        }

        public void onFailure(int errorCode, String errorMsg) {
            events.add("failure " + errorCode + " " + errorMsg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalState.getConfig().init(host, "key", new GameConfig(game, server.url()));
        await(() -> !GlobalState.getServerConfig().getWebWhitelist().isEmpty());
        account = server.newAccount(AccountType.GUEST.getCode());
        new AccountLoader(host, game).accounts().saveLoginInfo(new LoginInfo.Builder(account.uid, account.token,
                null, account.uid, AccountType.GUEST, null, null, true).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void userCenterShowsTheAccountAndItsLogOutReportsUserLogout() throws Exception {
        LoginLauncher.openUserCenter(host, new LoginData(LaunchMode.USER_CENTER, callback));
        show();
        assertNotNull(text(R.string.netease_mpay_oversea__user_center_account, account.uid));
        text(R.string.netease_mpay_oversea__user_center_logout).performClick();
        await(() -> events.contains("logout"));
        assertNull(account.token);
        assertFalse(new AccountLoader(host, game).accounts().getLoginInfo().isValid());
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void bindingAChannelFromTheBindCenterMarksItBound() throws Exception {
        LoginLauncher.openBindCenter(host, new LoginData(LaunchMode.BIND_USER, callback));
        show();
        await(() -> text(R.string.netease_mpay_oversea__bind_center_bind, "Google") != null);
        text(R.string.netease_mpay_oversea__bind_center_bind, "Google").performClick();
        await(() -> text(R.string.netease_mpay_oversea__bind_center_bound, "Google") != null);
        assertSame(account, server.channelAccounts.get("2:" + identity(AccountType.GOOGLE)));
        assertNotNull(text(R.string.netease_mpay_oversea__bind_center_bind, "Line"));
        sdk.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals("[finish GOOGLE]", events.toString());
    }

    @Test
    public void bindingKeepsTheChannelsCredentialsAndFailsForAnotherAccountsSignIn() throws Exception {
        server.channelAccounts.put("4:" + identity(AccountType.LINE), server.newAccount(AccountType.LINE.getCode()));
        ThirdPartyAuthUi.bind(host, game, AccountType.GOOGLE.getCode(), bindCallback);
        ThirdPartyAuthUi.bind(host, game, AccountType.LINE.getCode(), bindCallback);
        await(() -> events.size() == 2);
        assertTrue(events.contains("bound GOOGLE"));
        assertTrue(events.contains("failure 1331 this sign-in is bound to another account"));

        SyncApiAuthCallback credentials = (code, info) -> events.add(code + " " + info);
        assertTrue(ThirdPartyAuthUi.getCredentials(host, game, AccountType.GOOGLE.getCode(), credentials));
        assertTrue(events.get(2).startsWith("0 ") && events.get(2).contains(identity(AccountType.GOOGLE)));
        assertTrue(ThirdPartyAuthUi.isAuthValid(host, game, AccountType.GOOGLE.getCode(), valid -> events.add("valid " + valid)));
        assertFalse(ThirdPartyAuthUi.getCredentials(host, game, AccountType.LINE.getCode(), credentials));
        assertEquals("[valid true, 1006 null]", events.subList(3, 5).toString());
    }

    @Test
    public void unbindingDropsABoundChannelAndFailsForAnUnboundOne() throws Exception {
        ThirdPartyAuthUi.bind(host, game, AccountType.GOOGLE.getCode(), bindCallback);
        await(() -> events.size() == 1);
        ThirdPartyAuthUi.unbind(host, game, AccountType.FACEBOOK.getCode(), unbindCallback);
        await(() -> events.size() == 2);
        ThirdPartyAuthUi.unbind(host, game, AccountType.GOOGLE.getCode(), unbindCallback);
        await(() -> events.size() == 3);
        assertEquals("[bound GOOGLE, failure 1332 the account is not bound to this channel, unbound GUEST]", events.toString());
        assertTrue(server.channelAccounts.isEmpty());
        assertNull(ThirdPartyAuthUi.getCredentialsInfo(host, game, AccountType.GOOGLE.getCode()));
    }

    @Test
    public void theMigrateCodePagesCodeLogsTheAccountInOnAFreshInstall() throws Exception {
        LoginLauncher.openWebPage(host, new LoginData(LaunchMode.DYNAMIC_WEB,
                MigrateCodeBuilder.WebPage.buildUrl(host, game, "device-1", account.uid), "", callback));
        show();
        WebView web = sdk.findViewById(R.id.netease_mpay_oversea__webview);
        String html = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream()).useDelimiter("\\A").next();
        Matcher code = Pattern.compile("saveMigrateCode\\('([^']+)'\\)").matcher(html);
        assertTrue(code.find());
        ((WebViewEx.Bridge) shadowOf(web).getJavascriptInterface(WebViewEx.BRIDGE_NAME)).saveMigrateCode(code.group(1));
        idle();
        sdk.findViewById(R.id.netease_mpay_oversea__title_bar_back).performClick();
        controller.pause().stop().destroy();
        assertEquals("[finish null]", events.toString());

        // A fresh install: the stores of a game id never used.
        GlobalState.getConfig().init(host, "key", new GameConfig("fresh" + game, server.url()));
        LoginLauncher.migrateCodeLogin(host, new LoginData(LaunchMode.INHERIT_LOGIN, null, null, callback));
        show();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__migrate_code_input)).setText(clipboard.getPrimaryClip().getItemAt(0).getText());
        sdk.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        await(() -> events.size() == 2);
        assertEquals("login " + account.uid, events.get(1));
        assertEquals(account.uid, new AccountLoader(host, "fresh" + game).accounts().getLoginInfo().uid);
    }

    private String identity(AccountType channel) {
        return ThirdPartySignIn.signIn(channel.getCode(), Settings.Secure.getString(host.getContentResolver(), Settings.Secure.ANDROID_ID)).identity;
    }

    private void show() {
        controller = Robolectric.buildActivity(SdkActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        sdk = controller.get();
        idle();
    }

    private View text(int text, Object... args) {
        ArrayList<View> found = new ArrayList<>();
        sdk.getWindow().getDecorView().findViewsWithText(found, sdk.getString(text, args), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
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
