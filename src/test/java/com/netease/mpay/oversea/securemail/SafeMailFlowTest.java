/*
 * Walks the safe-mail pages that the user center opens: setting, editing and unbinding a safe
 * mail, restoring an account by its mail, refusing bad input, and leaving by the back arrow. Each
 * test opens a page through api.presentUserCenterFromViewController. It then types into whichever
 * mail or code field the current page shows and presses the positive button, taking codes from the
 * SdkServer. Results are read from the final page's tips text, the login stored on the device, and
 * what the callback heard. ApiGuard.isBusy is checked to be set while a page is open and cleared
 * once the flow ends.
 */
package com.netease.mpay.oversea.securemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.FlowHarness;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stub.SdkServer;

/** The safe-mail screens, started as MpayOverseaApi starts them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SafeMailFlowTest extends FlowHarness {
    private static final String OLD = "old@example.com";
    private static final String NEW = "new@example.com";

    /**
     * Holds the last field typed into. fill() waits for a field that is not this one, so a step
     * never types again into the page it just left.
     */
    private View filled;

    @Test
    public void settingASafeMailStoresItOnTheAccount() throws Exception {
        signIn(AccountType.GOOGLE);
        open(MpayOverseaApi.PAGE_SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_setting);
        enterMail(NEW);
        enterCodeOf(NEW);
        // Success is read from the tips view's text; the stored login then carries the new mail.
        awaitTips(R.string.netease_mpay_oversea__safe_mail_setting_success);
        assertEquals(NEW, stored().safeMail);
    }

    @Test
    public void editingReplacesTheSafeMail() throws Exception {
        signInWithMail();
        open(MpayOverseaApi.PAGE_SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_edit);
        // Editing first proves the old mail with its code, then sets the new mail with its own
        // code.
        enterMail(OLD);
        enterCodeOf(OLD);
        enterMail(NEW);
        enterCodeOf(NEW);
        awaitTips(R.string.netease_mpay_oversea__safe_mail_edit_success);
        assertEquals(NEW, stored().safeMail);
    }

    @Test
    public void unbindingRemovesTheSafeMail() throws Exception {
        signInWithMail();
        open(MpayOverseaApi.PAGE_SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_unbind);
        // Unbinding asks for the current mail and its code.
        enterMail(OLD);
        enterCodeOf(OLD);
        awaitTips(R.string.netease_mpay_oversea__safe_mail_unbind_success);
        assertNull(stored().safeMail);
    }

    @Test
    public void retrievingLogsInTheAccountOfTheMail() throws Exception {
        signIn(AccountType.GUEST);
        // Restoring while a guest is signed in switches the stored login, token included, to the
        // restored account, and releases ApiGuard.
        SdkServer.Account lost = restore();
        assertEquals("[success " + lost.uid + "]", heard.toString());
        assertEquals(lost.uid, stored().uid);
        assertEquals(lost.token, stored().token);
        assertTrue(sdk.isFinishing());
        assertFalse(ApiGuard.isBusy());
    }

    @Test
    public void aRestoredAccountHasItsNameAndItsSafeMailToChangeOrRemove() throws Exception {
        SdkServer.Account lost = restore();
        // The server names the account "Player " followed by its uid.
        assertEquals("Player " + lost.uid, api.getCurrentUser().displayName);
        open(MpayOverseaApi.PAGE_SECURITY_EMAIL);
        // The current-mail row shows the safe_mail_current text filled in with OLD.
        assertNotNull(findText(R.string.netease_mpay_oversea__safe_mail_current, OLD));
        assertNotNull(findText(R.string.netease_mpay_oversea__safe_mail_edit));
        assertNotNull(findText(R.string.netease_mpay_oversea__safe_mail_unbind));
    }

    @Test
    public void aGuestCancellingTheRetrieveConfirmStaysOnTheList() throws Exception {
        signIn(AccountType.GUEST);
        open(MpayOverseaApi.PAGE_SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_retrieving);
        // Choosing the negative button on the retrieve confirm keeps the list and never opens the
        // mail input page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(sdk.findViewById(R.id.netease_mpay_oversea__safe_mail_items));
        assertNull(sdk.findViewById(R.id.netease_mpay_oversea__mail_input));
    }

    @Test
    public void anEmptyFieldOrACodeNotSixLongShowsItsErrorAndSendsNothing() throws Exception {
        signIn(AccountType.GOOGLE);
        open(MpayOverseaApi.PAGE_SECURITY_EMAIL);
        click(R.string.netease_mpay_oversea__safe_mail_setting);
        // Each refusal is checked in turn: empty mail gets the mail hint, a five-digit code gets
        // the format error, and an empty code gets the code hint. None reaches the server, so no
        // mail is stored.
        assertRefused("", R.string.netease_mpay_oversea__safe_mail_setting_hint);
        enterMail(NEW);
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__code_input) != null);
        assertRefused("12345", R.string.netease_mpay_oversea__safe_code_format_error);
        assertRefused("", R.string.netease_mpay_oversea__safe_mail_code_hint);
        assertNull(stored().safeMail);
    }

    @Test
    public void leavingByTheBackArrowReportsDialogFinish() throws Exception {
        signIn(AccountType.GOOGLE);
        open(MpayOverseaApi.PAGE_SECURITY_EMAIL);
        assertTrue(ApiGuard.isBusy());
        sdk.findViewById(R.id.netease_mpay_oversea__title_bar_back).performClick();
        assertTrue(sdk.isFinishing());
        // The activity is taken through pause, stop and destroy before "finish null" is expected,
        // and ApiGuard is free afterwards.
        controller.pause().stop().destroy();
        assertEquals("[finish null]", heard.toString());
        assertFalse(ApiGuard.isBusy());
    }

    // Restores the server's account with the safe mail OLD on the restore page, as far as the
    // login it ends with.
    private SdkServer.Account restore() throws Exception {
        SdkServer.Account lost = server.newAccount(2);
        lost.safeMail = OLD;
        open(MpayOverseaApi.PAGE_RESTORE_ACCOUNT);
        enterMail(OLD);
        enterCodeOf(OLD);
        // After the code, the page asks to confirm logging into the restored account; accepting
        // starts the login that the callback then reports.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !heard.isEmpty());
        return lost;
    }

    // A Google account with the safe mail OLD, here and at the server.
    private void signInWithMail() {
        // signIn returns the server's account, so setting safeMail there makes the server agree
        // with the local copy saved below.
        signIn(AccountType.GOOGLE).safeMail = OLD;
        LoginInfo account = stored();
        account.safeMail = OLD;
        // Saved through AccountLoader's login store so that later pages read the mail from the
        // device.
        new AccountLoader(host, game).accounts().saveLoginInfo(account);
    }

    private void open(String page) {
        api.presentUserCenterFromViewController(page, callback);
        show();
    }

    // Clicks the list row showing the string.
    private void click(int text) {
        // idle() lets the page opened by the row click appear before the next step.
        findText(text).performClick();
        idle();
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
        // Polls until the page holds this field and it is a different view from the one filled
        // last, because the edit flow shows the mail field id on two pages.
        await(() -> sdk.findViewById(field) != null && sdk.findViewById(field) != filled);
        filled = sdk.findViewById(field);
        return (EditText) filled;
    }

    private void confirm() {
        // Advances the main looper one second so delayed main-thread work finishes before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sdk.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
    }

    // A confirm that the page refuses shows the message at once, without starting a request.
    private void assertRefused(String text, int message) {
        // Targets the code field when the page has one, and otherwise the mail field.
        EditText field = (EditText) sdk.findViewById(sdk.findViewById(R.id.netease_mpay_oversea__code_input) != null
                ? R.id.netease_mpay_oversea__code_input : R.id.netease_mpay_oversea__mail_input);
        field.setText(text);
        confirm();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sdk.getString(message), shadowOf(dialog).getMessage().toString());
        // assertSame shows that the message dialog is still the latest dialog of any kind, so
        // nothing opened after it.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Dismissed so that the next attempt starts with no dialog on screen.
        dialog.dismiss();
    }

    private void awaitTips(final int text) throws Exception {
        // Waits for the tips view and its exact string together, not just for the view to exist.
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__tips) != null
                && sdk.getString(text).equals(((TextView) sdk.findViewById(R.id.netease_mpay_oversea__tips)).getText().toString()));
    }
}
