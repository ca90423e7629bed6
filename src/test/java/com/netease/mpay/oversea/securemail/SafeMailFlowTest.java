package com.netease.mpay.oversea.securemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.ChannelInfo;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.SdkActivity;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stub.SdkServer;

/** The safe-mail screens, started as MpayOverseaApi starts them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SafeMailFlowTest {
    private static final String OLD = "old@example.com";
    private static final String NEW = "new@example.com";

    private final String game = "game" + System.nanoTime();
    private SdkServer server;
    private Activity host;
    private ActivityController<SdkActivity> controller;
    private Activity sdk;
    private User loggedIn;
    private boolean finished;
    private View filled;

    private final MpayLoginCallback callback = new MpayLoginCallback() {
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
    public void settingASafeMailStoresItOnTheAccount() throws Exception {
        signIn(AccountType.GOOGLE, null);
        open(LaunchMode.SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_setting);
        enterMail(NEW);
        enterCodeOf(NEW);
        awaitTips(R.string.netease_mpay_oversea__safe_mail_setting_success);
        assertEquals(NEW, stored().safeMail);
    }

    @Test
    public void editingReplacesTheSafeMail() throws Exception {
        signIn(AccountType.GOOGLE, OLD);
        open(LaunchMode.SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_edit);
        enterMail(OLD);
        enterCodeOf(OLD);
        enterMail(NEW);
        enterCodeOf(NEW);
        awaitTips(R.string.netease_mpay_oversea__safe_mail_edit_success);
        assertEquals(NEW, stored().safeMail);
    }

    @Test
    public void unbindingRemovesTheSafeMail() throws Exception {
        signIn(AccountType.GOOGLE, OLD);
        open(LaunchMode.SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_unbind);
        enterMail(OLD);
        enterCodeOf(OLD);
        awaitTips(R.string.netease_mpay_oversea__safe_mail_unbind_success);
        assertNull(stored().safeMail);
    }

    @Test
    public void retrievingLogsInTheAccountOfTheMail() throws Exception {
        signIn(AccountType.GUEST, null);
        SdkServer.Account lost = server.newAccount(2);
        lost.safeMail = OLD;
        open(LaunchMode.RESTORE_ACCOUNT);
        enterMail(OLD);
        enterCodeOf(OLD);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> loggedIn != null);
        assertEquals(lost.uid, loggedIn.uid);
        assertEquals(lost.uid, stored().uid);
        assertEquals(lost.token, stored().token);
        assertTrue(sdk.isFinishing());
        assertFalse(ApiGuard.isBusy());
    }

    @Test
    public void aGuestCancellingTheRetrieveConfirmStaysOnTheList() throws Exception {
        signIn(AccountType.GUEST, null);
        open(LaunchMode.SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_retrieving);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(sdk.findViewById(R.id.netease_mpay_oversea__safe_mail_items));
        assertNull(sdk.findViewById(R.id.netease_mpay_oversea__mail_input));
    }

    @Test
    public void anEmptyFieldOrACodeNotSixLongShowsItsErrorAndSendsNothing() throws Exception {
        signIn(AccountType.GOOGLE, null);
        open(LaunchMode.SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_setting);
        assertRefused("", R.string.netease_mpay_oversea__safe_mail_setting_hint);
        enterMail(NEW);
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__code_input) != null);
        assertRefused("12345", R.string.netease_mpay_oversea__safe_code_format_error);
        assertRefused("", R.string.netease_mpay_oversea__safe_mail_code_hint);
        assertNull(stored().safeMail);
    }

    @Test
    public void leavingByTheBackArrowReportsDialogFinish() throws Exception {
        signIn(AccountType.GOOGLE, null);
        open(LaunchMode.SECURITY_EMAIL);
        assertTrue(ApiGuard.isBusy());
        sdk.findViewById(R.id.netease_mpay_oversea__title_bar_back).performClick();
        assertTrue(sdk.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(finished);
        assertFalse(ApiGuard.isBusy());
    }

    private void signIn(AccountType type, String safeMail) {
        SdkServer.Account account = server.newAccount(type.getCode());
        account.safeMail = safeMail;
        ChannelInfo device = new ChannelInfo();
        device.userId = game;
        device.deviceId = "device";
        new AccountLoader(host, game).channels().saveInfo(device);
        new AccountLoader(host, game).accounts().saveLoginInfo(new LoginInfo.Builder(account.uid, account.token,
                null, account.uid, type, null, null, true).safeMail(safeMail).build());
    }

    private LoginInfo stored() {
        return new AccountLoader(host, game).accounts().getLoginInfo();
    }

    private void open(LaunchMode mode) {
        LoginData data = new LoginData(mode, callback);
        if (mode == LaunchMode.RESTORE_ACCOUNT) {
            LoginLauncher.openRestoreAccount(host, data);
        } else {
            LoginLauncher.openSecurityEmail(host, data);
        }
        controller = Robolectric.buildActivity(SdkActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        sdk = controller.get();
        idle();
    }

    // Clicks the list row showing the string.
    private void click(int text) {
        findText(sdk.getWindow().getDecorView(), sdk.getString(text)).performClick();
        idle();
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

    private void enterMail(String mail) throws Exception {
        fill(R.id.netease_mpay_oversea__mail_input).setText(mail);
        confirm();
    }

    private void enterCodeOf(String mail) throws Exception {
        fill(R.id.netease_mpay_oversea__code_input).setText(server.mailCode(mail));
        confirm();
    }

    // Waits for a page with the field that was not filled in yet.
    private EditText fill(final int field) throws Exception {
        await(() -> sdk.findViewById(field) != null && sdk.findViewById(field) != filled);
        filled = sdk.findViewById(field);
        return (EditText) filled;
    }

    private void confirm() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sdk.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
    }

    // A confirm that the page refuses shows the message at once, without starting a request.
    private void assertRefused(String text, int message) {
        EditText field = (EditText) sdk.findViewById(sdk.findViewById(R.id.netease_mpay_oversea__code_input) != null
                ? R.id.netease_mpay_oversea__code_input : R.id.netease_mpay_oversea__mail_input);
        field.setText(text);
        confirm();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sdk.getString(message), shadowOf(dialog).getMessage().toString());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        dialog.dismiss();
    }

    private void awaitTips(final int text) throws Exception {
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__tips) != null
                && sdk.getString(text).equals(((TextView) sdk.findViewById(R.id.netease_mpay_oversea__tips)).getText().toString()));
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
