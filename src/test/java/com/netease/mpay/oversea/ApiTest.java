/*
 * Runs each public MpayOverseaApi call the way a game would, then the guard rules for bad input or
 * state. Tests call api, call show() before reading the SDK activity sdk, click views found by
 * their text and await the result. Every callback reports a short string into heard, so one
 * assertEquals on heard checks both what was reported and in what order. server's records (auths,
 * orders, roles, mails, channelAccounts) show what reached the server, and stored() shows what was
 * saved on the device.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.web.WebViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signin.ThirdPartySignIn;
import stub.SdkServer;

/** Each public job of MpayOverseaApi as a game calls it, against the stand-ins, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest extends FlowHarness {

    /**
     * Reports the payment result code, for example "payment 2003" once the orders page is left.
     */
    private final PaymentCallback paymentCallback = code -> heard.add("payment " + code);
    /**
     * Each outcome reports differently. Success carries the token, so the refresh tests can
     * compare it with the server's token.
     */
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

    @Test
    public void theConstructorSetsUpTheGameAndTheSettingsApply() {
        assertEquals(game, GlobalState.getConfig().getGameId());
        // A device id exists right after construction, before any login.
        assertNotNull(new AccountLoader(host, game).channels().getInfo().deviceId);
        api.updateConfig(new GameConfig(game + "2", server.url()));
        assertEquals(game + "2", GlobalState.getConfig().getGameId());
        api.enableDebugMode(true);
        assertTrue(GlobalState.getConfig().isDebugMode());
        api.setLanguage(GameLanguage.JA);
        assertEquals(GameLanguage.JA, GlobalState.getConfig().getLanguage());
        // hasPermissions(host) is false while the storage request is on and true once it is off;
        // no permission is granted to the host in this test.
        api.enableRequestSdcardPermission(true);
        assertFalse(GlobalState.getRuntime().hasPermissions(host));
        api.enableRequestSdcardPermission(false);
        assertTrue(GlobalState.getRuntime().hasPermissions(host));
        // The volume reaches the host's decor view: 0 turns click sounds off and 1 turns them back
        // on.
        api.setSoundVolume(0);
        assertFalse(host.getWindow().getDecorView().isSoundEffectsEnabled());
        api.setSoundVolume(1);
        assertTrue(host.getWindow().getDecorView().isSoundEffectsEnabled());
        // These three settings are only required not to throw.
        api.setSkinPath("skin");
        api.enablePermissionRetry(true);
        api.enableSaveImageData(true);
        assertFalse(api.reset());
    }

    @Test
    public void aLoginAfterUpdateConfigIsTheNewGamesUserOnThisDevice() throws Exception {
        // Switching the game id before logging in must still yield a device id and a single
        // success for the current user's uid.
        api.updateConfig(new GameConfig(game + "b", server.url()));
        User user = loginAsGuest();
        assertEquals("[success " + user.uid + "]", heard.toString());
        assertNotNull(user.deviceId);
    }

    @Test
    public void withStorageGrantedEachGamesDeviceIdAndLoginAreReadBackFromTheSharedFiles() throws Exception {
        // With storage granted, a guest logs in under two game ids. Both games' preference files
        // are then wiped, and each id must still read back its own uid and device id, so these
        // survive outside those files.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] games = {game, game + "b"};
        User[] users = new User[2];
        for (int i = 0; i < 2; i++) {
            api.updateConfig(new GameConfig(games[i], server.url()));
            users[i] = loginAsGuest();
        }
        for (String id : games) {
            // commit() writes synchronously, so the files are already empty when the next
            // updateConfig reads them.
            host.getSharedPreferences("mpay_oversea_" + id, Context.MODE_PRIVATE).edit().clear().commit();
        }
        for (int i = 0; i < 2; i++) {
            api.updateConfig(new GameConfig(games[i], server.url()));
            assertEquals(users[i].uid, api.getCurrentUser().uid);
            assertEquals(users[i].deviceId, api.getCurrentUser().deviceId);
        }
    }

    @Test
    public void loginAsGuestSavesTheAccountAndAuthsIt() throws Exception {
        api.login(callback);
        show();
        findText(R.string.netease_mpay_oversea__login_guest).performClick();
        // The callback is awaited first. The server's LOGIN auth record is awaited separately,
        // because it may arrive after the callback.
        await(() -> !heard.isEmpty());
        assertEquals("[success " + stored().uid + "]", heard.toString());
        await(() -> server.auths.contains(stored().uid + " LOGIN"));
        assertEquals(stored().uid, api.getCurrentUser().uid);
        // getLastLoginType answers the guest type's code after this login.
        assertEquals(AccountType.GUEST.getCode(), api.getLastLoginType());
    }

    @Test
    public void aLoggedOutGuestPlayingAsGuestAgainGetsItsAccountBack() throws Exception {
        String uid = loginAsGuest().uid;
        // After logout the stored guest is still present but invalid; logging in as guest again
        // reports the old uid.
        api.logout();
        await(() -> !stored().isValid());
        loginAsGuest();
        assertEquals("[success " + uid + "]", heard.toString());
    }

    @Test
    public void loginOffersTheStoredAccountWhichLogsInAgain() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        api.login(callback);
        show();
        // The login page lists the stored account as a continue entry labelled with its uid.
        findText(R.string.netease_mpay_oversea__login_continue, account.uid).performClick();
        await(() -> !heard.isEmpty());
        assertEquals("[success " + account.uid + "]", heard.toString());
    }

    @Test
    public void channelLoginLogsInThatChannelWithoutAPage() throws Exception {
        // channelLogin succeeds without any click. The new stored account has the channel's type,
        // and the server records a LOGIN_BIND auth for it.
        api.channelLogin(AccountType.GOOGLE.getCode(), callback);
        show();
        await(() -> !heard.isEmpty());
        assertEquals("[success " + stored().uid + "]", heard.toString());
        assertEquals(AccountType.GOOGLE, stored().accountType);
        await(() -> server.auths.contains(stored().uid + " LOGIN_BIND"));
    }

    @Test
    public void autoLoginLogsTheStoredAccountInAgainAndFetchesItsInfo() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        api.autoLogin(callback);
        show();
        // Both the callback and the fetched display name are awaited, because the info can arrive
        // after the success.
        await(() -> !heard.isEmpty() && stored().displayName != null);
        assertEquals("[success " + account.uid + "]", heard.toString());
        assertEquals("Guest " + account.uid, stored().displayName);
        // The guest button is not shown, because auto login with a stored account does not put up
        // the login page.
        assertFalse(findText(R.string.netease_mpay_oversea__login_guest).isShown());
    }

    @Test
    public void shouldAutoLoginAnswersWhetherAChannelAuthIsKept() throws Exception {
        api.channelLogin(AccountType.LINE.getCode(), callback);
        show();
        await(() -> !heard.isEmpty());
        heard.clear();
        // After a channel login shouldAutoLogin answers true. After logout, stored() becomes null
        // and it answers false.
        api.shouldAutoLogin(valid -> heard.add("auto " + valid));
        await(() -> !heard.isEmpty());
        assertEquals("[auto true]", heard.toString());
        heard.clear();
        api.logout();
        await(() -> stored() == null);
        api.shouldAutoLogin(valid -> heard.add("auto " + valid));
        await(() -> !heard.isEmpty());
        assertEquals("[auto false]", heard.toString());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndHere() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        LineGameSession.getInstance().setAccount("line-user");
        api.logout();
        // Logout clears the server's token and the Line game session. The stored account stays but
        // becomes invalid, and getCurrentUser answers null.
        await(() -> account.token == null && LineGameSession.getInstance().getAccount() == null);
        assertFalse(stored().isValid());
        assertNull(api.getCurrentUser());
    }

    @Test
    public void switchingAccountReplacesTheStoredOne() throws Exception {
        SdkServer.Account old = signIn(AccountType.GUEST);
        api.presentAccountSwitch(callback);
        show();
        // Choosing Line on the switch page replaces the stored guest with a new Line account, and
        // the success reports the new uid.
        findText(R.string.netease_mpay_oversea__login_channel, "Line").performClick();
        await(() -> !heard.isEmpty());
        assertNotEquals(old.uid, stored().uid);
        assertEquals("[success " + stored().uid + "]", heard.toString());
        assertEquals(AccountType.LINE, stored().accountType);
    }

    @Test
    public void openUserCenterShowsTheAccountAndItsLogOutReportsUserLogout() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        api.openUserCenter(callback);
        show();
        assertNotNull(findText(R.string.netease_mpay_oversea__user_center_account, account.uid));
        // Logging out from the user center reports "logout", clears the server token, invalidates
        // the stored account and finishes the SDK activity.
        findText(R.string.netease_mpay_oversea__user_center_logout).performClick();
        await(() -> heard.contains("logout"));
        assertNull(account.token);
        assertFalse(stored().isValid());
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void openBindCenterBindsAChannelOnTheServerAndMarksItBound() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        api.openBindCenter(callback);
        show();
        // Bind entries appear only after loading, so the test waits for the Google entry, then for
        // its bound label.
        await(() -> findText(R.string.netease_mpay_oversea__bind_center_bind, "Google") != null);
        findText(R.string.netease_mpay_oversea__bind_center_bind, "Google").performClick();
        await(() -> findText(R.string.netease_mpay_oversea__bind_center_bound, "Google") != null);
        // channelAccounts is keyed by a channel number, a colon and the sign-in identity; the
        // bound Google identity must map to this very account object.
        assertSame(account, server.channelAccounts.get("2:" + identity(AccountType.GOOGLE)));
        assertNotNull(findText(R.string.netease_mpay_oversea__bind_center_bind, "Line"));
        // Leaving the bind center reports finish with the account's uid.
        leave();
        assertEquals("[finish " + account.uid + "]", heard.toString());
    }

    @Test
    public void presentUserCenterOpensEachPagesFirstPage() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        Callable<View> userCenter = () -> findText(R.string.netease_mpay_oversea__user_center_account, account.uid);
        // Each page name opens its own first view. An unknown name falls back to the user center,
        // which is checked with the same view.
        assertOpens(MpayOverseaApi.PAGE_USER_CENTER, userCenter);
        assertOpens(MpayOverseaApi.PAGE_BIND, () -> findText(R.string.netease_mpay_oversea__bind_center_bind, "Google"));
        assertOpens(MpayOverseaApi.PAGE_SECURITY_EMAIL, () -> sdk.findViewById(R.id.netease_mpay_oversea__safe_mail_items));
        assertOpens(MpayOverseaApi.PAGE_RESTORE_ACCOUNT, () -> sdk.findViewById(R.id.netease_mpay_oversea__mail_input));
        assertOpens(MpayOverseaApi.PAGE_SWITCH_ACCOUNT, () -> findText(R.string.netease_mpay_oversea__login_guest));
        assertOpens("no-such-page", userCenter);
    }

    @Test
    public void generateMigrateCodeShowsACodeThatMigrateCodeLoginSignsInOnAFreshInstall() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        api.generateMigrateCode(callback);
        show();
        WebView web = sdk.findViewById(R.id.netease_mpay_oversea__webview);
        // The delimiter \A (start of input) makes the Scanner return the whole page as one token;
        // the regex then takes the quoted argument of saveMigrateCode.
        String html = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream()).useDelimiter("\\A").next();
        Matcher code = Pattern.compile("saveMigrateCode\\('([^']+)'\\)").matcher(html);
        // The code found in the page is handed straight to the bridge, as the page's own script
        // would, so it passes through the bridge's main-thread post and whitelist check.
        assertTrue(code.find());
        ((WebViewEx.Bridge) shadowOf(web).getJavascriptInterface(WebViewEx.BRIDGE_NAME)).saveMigrateCode(code.group(1));
        // Leaving the page reports finish without a uid.
        leave();
        assertEquals("[finish null]", heard.toString());

        // A fresh install: the stores of a game id never used.
        api = new MpayOverseaApi(host, "key", new GameConfig("fresh" + game, server.url()));
        api.migrateCodeLogin(callback);
        show();
        // The code is read back from the clipboard, so saving it must have put it there.
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__migrate_code_input)).setText(clipboard.getPrimaryClip().getItemAt(0).getText());
        sdk.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        // heard still holds "finish null", so the migrate login is the second entry. It must carry
        // the original account's uid, and that account must be stored under the fresh game id.
        await(() -> heard.size() == 2);
        assertEquals("success " + account.uid, heard.get(1));
        assertEquals(account.uid, new AccountLoader(host, "fresh" + game).accounts().getLoginInfo().uid);
    }

    @Test
    public void openFeedbackShowsTheServersPageForTheAccountAndFailsWithoutOne() throws Exception {
        FeedbackCallback feedback = new FeedbackCallback() {
            @Override
            public void onFinish() {
                heard.add("feedback finish");
            }

            @Override
            public void onFailure() {
                heard.add("feedback failure");
            }
        };
        // Without an account, openFeedback fails at once and starts no activity.
        api.openFeedback(feedback);
        assertNull(shadowOf(host).getNextStartedActivity());
        SdkServer.Account account = signIn(AccountType.GUEST);
        api.openFeedback(feedback);
        show();
        String url = shadowOf((WebView) sdk.findViewById(R.id.netease_mpay_oversea__webview)).getLastLoadedUrl();
        // The feedback page is the server's URL under /page/feedback, with the uid somewhere in
        // the URL.
        assertTrue(url.startsWith(server.url() + "/page/feedback?") && url.contains(account.uid));
        leave();
        // heard shows the earlier failure first, then finish once the page is left.
        assertEquals("[feedback failure, feedback finish]", heard.toString());
    }

    @Test
    public void bindKeepsTheChannelsCredentialsAndFailsForAnotherAccountsSignIn() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        // Line's identity is already mapped to another account, so binding Line must fail with
        // 1331. Google binds, and the server records API_BIND for it.
        server.channelAccounts.put("4:" + identity(AccountType.LINE), server.newAccount(AccountType.LINE.getCode()));
        api.bind(AccountType.GOOGLE.getCode(), bindCallback());
        await(() -> heard.size() == 1);
        api.bind(AccountType.LINE.getCode(), bindCallback());
        await(() -> heard.size() == 2);
        assertEquals("[bind " + account.uid + ", bind failure 1331]", heard.toString());
        await(() -> server.auths.contains(account.uid + " API_BIND"));

        heard.clear();
        // The credential and validity calls report before they return, which is why heard is
        // checked below without awaiting.
        SyncApiAuthCallback credentials = (code, info) -> heard.add(code + " " + info);
        assertTrue(api.getThirdPartyCredentials(AccountType.GOOGLE.getCode(), credentials));
        assertTrue(api.isThirdPartyAuthValid(AccountType.GOOGLE.getCode(), valid -> heard.add("valid " + valid)));
        assertFalse(api.getThirdPartyCredentials(AccountType.LINE.getCode(), credentials));
        assertFalse(api.isThirdPartyAuthValid(AccountType.LINE.getCode(), valid -> heard.add("valid " + valid)));
        String info = api.getThirdPartyCredentialsInfo(AccountType.GOOGLE.getCode());
        assertTrue(info.contains(identity(AccountType.GOOGLE)));
        // Google gives code 0, with info containing its identity, and valid true. Line, never
        // bound, gives 1006 with null info and valid false, and the boolean answers match.
        assertEquals("[0 " + info + ", valid true, 1006 null, valid false]", heard.toString());
        assertNull(api.getThirdPartyCredentialsInfo(AccountType.LINE.getCode()));
    }

    @Test
    public void unBindDropsABoundChannelAndFailsForAnUnboundOne() throws Exception {
        SdkServer.Account account = signIn(AccountType.GUEST);
        api.bind(AccountType.GOOGLE.getCode(), bindCallback());
        await(() -> heard.size() == 1);
        // Facebook was never bound, so unbinding it fails with 1332. Unbinding Google succeeds and
        // empties the server's channel map.
        api.unBind(AccountType.FACEBOOK.getCode(), unBindCallback());
        await(() -> heard.size() == 2);
        api.unBind(AccountType.GOOGLE.getCode(), unBindCallback());
        await(() -> heard.size() == 3);
        assertEquals("[bind " + account.uid + ", unbind failure 1332, unbind " + account.uid + "]", heard.toString());
        assertTrue(server.channelAccounts.isEmpty());
        assertNull(api.getThirdPartyCredentialsInfo(AccountType.GOOGLE.getCode()));
    }

    @Test
    public void payOpensTheOrdersPage() throws Exception {
        SdkServer.Account account = signIn(AccountType.GOOGLE);
        // The price 0.99f must reach the server as the text 0.99, and roleId must appear inside
        // the extra_params JSON.
        PaymentRequest request = new PaymentRequest("gems60", "game-order-1", 0.99f, "USD");
        request.roleId = "role1";
        api.pay(request, paymentCallback);
        // pay starts the SDK activity asynchronously, so the test waits for it before calling
        // show().
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        show();
        SdkServer.Order order = server.orders.values().iterator().next();
        assertEquals(account.uid, order.uid);
        assertEquals("gems60", order.productId);
        assertEquals("0.99", order.price);
        assertEquals("game-order-1", order.gameOrderId);
        assertTrue(order.request.get("extra_params").contains("\"role_id\":\"role1\""));
        WebView page = sdk.findViewById(R.id.netease_mpay_oversea__webview);
        // The orders page's URL ends with the server's order id.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("order_id=" + order.orderId));
        leave();
        // Leaving the page with no payment made reports 2003.
        assertEquals("[payment 2003]", heard.toString());
    }

    @Test
    public void syncRoleInfoSendsTheRoleOnceAndOnlyForTheCurrentAccount() throws Exception {
        SdkServer.Account account = signIn(AccountType.GOOGLE);
        HashMap<String, String> role = new HashMap<>();
        role.put("role_id", "r1");
        role.put("nickname", "Hero");
        api.syncRoleInfo(account.uid, role);
        // The first sync reaches the server. After its record is cleared, a repeat of the same
        // role and a role for a uid other than the current account must both send nothing.
        await(() -> server.roles.containsKey(account.uid));
        server.roles.clear();
        api.syncRoleInfo(account.uid, role);
        role.put("nickname", "Other");
        api.syncRoleInfo("another-uid", role);
        // An absence can't be awaited, so the test sleeps and then calls idle() before checking.
        Thread.sleep(200);
        idle();
        assertTrue(server.roles.isEmpty());
    }

    @Test
    public void uploadEmailSendsTheReport() {
        MpayFeedbackResult result = api.uploadEmail("cache text", "summary text");
        assertEquals(0, result.code);
        // The mail body is the summary, a newline, then the cache text, which is the reverse of
        // the argument order.
        assertEquals("summary text\ncache text", server.mails.get(0));
    }

    @Test
    public void lineGameInitSignsInTheLineAccount() {
        // initLineGame is static, and afterwards the api holds a Line account.
        assertTrue(MpayOverseaApi.initLineGame(host));
        assertNotNull(api.getLineGameAccount());
    }

    @Test
    public void refreshRenewsTheToken() throws Exception {
        SdkServer.Account account = signIn(AccountType.GOOGLE);
        String old = account.token;
        api.refresh(refreshCallback);
        await(() -> !heard.isEmpty());
        // The server's token changes, and both the callback and the stored account carry the new
        // one.
        assertNotEquals(old, account.token);
        assertEquals("[success " + account.token + "]", heard.toString());
        assertEquals(account.token, stored().token);
    }

    @Test
    public void closingTheLoginPageReportsDialogFinish() throws Exception {
        // Without a stored account auto login shows the page.
        api.autoLogin(callback);
        show();
        assertTrue(findText(R.string.netease_mpay_oversea__login_guest).isShown());
        // Leaving the login page finishes the activity, reports finish without a uid and leaves
        // ApiGuard not busy.
        leave();
        assertTrue(sdk.isFinishing());
        assertEquals("[finish null]", heard.toString());
        assertFalse(ApiGuard.isBusy());
    }

    @Test
    public void aWrongMigrateCodeShowsTheServersErrorAndLogsNothingIn() throws Exception {
        api.migrateCodeLogin(callback);
        show();
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__migrate_code_input)).setText("no-such-code");
        sdk.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server's error message appears verbatim in the dialog, and nothing is stored.
        assertEquals("this migrate code belongs to no account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(stored());
        leave();
        assertEquals("[finish null]", heard.toString());
    }

    @Test
    public void aRefusedTokenLogsTheAccountOutOnRefresh() throws Exception {
        // After issueToken the stored token is refused, so refresh reports logout and stored()
        // becomes null.
        server.issueToken(signIn(AccountType.GOOGLE));
        api.refresh(refreshCallback);
        await(() -> !heard.isEmpty());
        assertEquals("[logout]", heard.toString());
        assertNull(stored());
    }

    @Test
    public void aNullCallbackThrows() {
        // Each call with a null callback, and pay with a null request as well, must throw an
        // exception whose message ends with "is null".
        for (ThrowingCall call : Arrays.<ThrowingCall>asList(() -> api.login(null), () -> api.channelLogin(2, null),
                () -> api.autoLogin(null), () -> api.presentAccountSwitch(null), () -> api.openUserCenter(null),
                () -> api.openBindCenter(null), () -> api.generateMigrateCode(null), () -> api.migrateCodeLogin(null),
                () -> api.presentUserCenterFromViewController(MpayOverseaApi.PAGE_BIND, null), () -> api.shouldAutoLogin(null),
                () -> api.bind(2, null), () -> api.unBind(2, null), () -> api.pay(null, null), () -> api.refresh(null))) {
            try {
                call.run();
                fail();
            } catch (Exception expected) {
                assertTrue(expected.getMessage().endsWith("is null"));
            }
        }
        // A call that throws must not leave ApiGuard busy.
        assertFalse(ApiGuard.isBusy());
    }

    @Test
    public void aBusySdkAnswersWithoutStartingAFlow() throws Exception {
        signIn(AccountType.GOOGLE);
        // While ApiGuard is busy, every call answers at once with its own code and no activity
        // starts. The finally block clears the flag for later tests.
        ApiGuard.setBusy(true);
        try {
            api.login(callback);
            api.openUserCenter(callback);
            api.bind(2, bindCallback());
            api.unBind(2, unBindCallback());
            api.pay(new PaymentRequest("gems60", "o1", 1, "USD"), paymentCallback);
        } finally {
            ApiGuard.setBusy(false);
        }
        // The codes per call are: login and openUserCenter 1000, bind 1005, unbind 3005, pay 2003.
        assertEquals("[failure 1000, failure 1000, bind failure 1005, unbind failure 3005, payment 2003]", heard.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void anUnknownChannelFails1003() throws Exception {
        // An unknown channel number fails with 1003 synchronously, before any activity starts.
        api.channelLogin(77, callback);
        assertEquals("[failure 1003]", heard.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void withoutAnAccountTheCentresFailAfterTheirDialog() throws Exception {
        // With no account, the bind center and the security email page first show a dialog and
        // fail once it is closed; migrate code and pay fail at once.
        api.openBindCenter(callback);
        closeDialog();
        api.presentUserCenterFromViewController(MpayOverseaApi.PAGE_SECURITY_EMAIL, callback);
        closeDialog();
        api.generateMigrateCode(callback);
        api.pay(new PaymentRequest("gems60", "o1", 1, "USD"), paymentCallback);
        // The order matches the calls: bind center 1003, security email 1006, migrate code 1006,
        // pay 2004.
        assertEquals("[failure 1003, failure 1006, failure 1006, payment 2004]", heard.toString());
    }

    @Test
    public void offlineModeRefusesBindAndUnbind() throws Exception {
        signIn(AccountType.GOOGLE);
        // Offline mode is a global server setting, and the finally block restores it so later
        // tests run online.
        GlobalState.getServerConfig().offlineMode = true;
        try {
            api.bind(3, bindCallback());
            api.unBind(3, unBindCallback());
            // In offline mode getLastLoginType answers 0, even with a Google account signed in.
            assertEquals(0, api.getLastLoginType());
        } finally {
            GlobalState.getServerConfig().offlineMode = false;
        }
        assertEquals("[bind failure 1006, unbind failure 1006]", heard.toString());
    }

    @Test
    public void anInvalidPaymentRequestFails2001() throws Exception {
        signIn(AccountType.GOOGLE);
        // An empty product id or a zero price fails with 2001 at once.
        api.pay(new PaymentRequest("", "o1", 1, "USD"), paymentCallback);
        api.pay(new PaymentRequest("gems60", "o1", 0, "USD"), paymentCallback);
        assertEquals("[payment 2001, payment 2001]", heard.toString());
    }

    /**
     * Opens one page, waits for its first view and leaves, so the next call starts with no page
     * open.
     */
    private void assertOpens(String page, Callable<View> first) throws Exception {
        api.presentUserCenterFromViewController(page, callback);
        show();
        await(() -> first.call() != null);
        leave();
    }

    private String identity(AccountType channel) {
        // The identity that a channel sign-in gives for this device's ANDROID_ID, the same value
        // the server keys channelAccounts with.
        return ThirdPartySignIn.signIn(channel.getCode(), Settings.Secure.getString(host.getContentResolver(), Settings.Secure.ANDROID_ID)).identity;
    }

    private void closeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the latest dialog's positive button, then calls idle() so the close is handled
        // before the next call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private MpayBindCallback bindCallback() {
        // Reports "bind" plus the uid, "bind failure" plus the code, or "logout".
        return new MpayBindCallback() {
            @Override
            public void onBindSuccess(User user) {
                heard.add("bind " + user.uid);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                heard.add("bind failure " + errorCode);
            }

            @Override
            public void onUserLogout() {
                heard.add("logout");
            }
        };
    }

    private UnBindCallback unBindCallback() {
        // Reports "unbind" plus the uid, or "unbind failure" plus the code.
        return new UnBindCallback() {
            @Override
            public void onUnBindSuccess(User user) {
                heard.add("unbind " + user.uid);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                heard.add("unbind failure " + errorCode);
            }
        };
    }

    private interface ThrowingCall {
        /**
         * Lets calls that throw checked exceptions share one list in aNullCallbackThrows.
         */
        void run() throws Exception;
    }

    // Logs in as a guest on the login page and answers the current user.
    private User loginAsGuest() throws Exception {
        // heard is cleared first, so afterwards it holds only this login's report.
        heard.clear();
        api.login(callback);
        show();
        findText(R.string.netease_mpay_oversea__login_guest).performClick();
        await(() -> !heard.isEmpty());
        return api.getCurrentUser();
    }
}
