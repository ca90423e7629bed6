/*
 * Runs the region and birth-date verification pages that a login opens when the SdkServer has
 * verifyAtLogin set. Each test reaches them by restoring an account through its safe mail. It then
 * fills in region, month and year, plus a guardian's mail for a minor, and checks what the
 * server's account records and what the harness's callback hears. Dates are built from the current
 * year, so the minor and future-date cases hold whenever the tests run. The country list is
 * emptied before each test and the language reset to English after, because both live in
 * GlobalState and would carry over.
 */
package com.netease.mpay.oversea.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.FlowHarness;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import stub.SdkServer;

/** The verification pages, opened by a login the stand-in server asks to verify. */
@RunWith(RobolectricTestRunner.class)
public class VerifyFlowTest extends FlowHarness {
    private static final String MAIL = "lost@example.com";
    /**
     * Read once from the clock: YEAR - 10 gives a birth year ten years back, and YEAR - 1 one year
     * back.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private SdkServer.Account account;

    @Before
    public void verifyAtLogin() {
        server.verifyAtLogin = true;
        // Starting from an empty list lets tests wait for it to become non-empty as the sign that
        // the page has loaded the countries.
        GlobalState.getRuntime().setCountries(new ArrayList<>());
    }

    @After
    public void resetLanguage() {
        GlobalState.getConfig().setLanguage(GameLanguage.EN);
    }

    @Test
    public void aMinorChoosesARegionAndDateThenAGuardiansMailAndIsLoggedIn() throws Exception {
        login();
        // Waits until the region field shows the English name of country AD, and checks that
        // nothing has been reported yet.
        await(() -> text(R.id.netease_mpay_oversea__lvu_region).contains(new Locale("", "AD").getDisplayCountry(Locale.ENGLISH)));
        assertTrue(heard.isEmpty());

        click(R.id.netease_mpay_oversea__lvu_region);
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.netease_mpay_oversea__lvu_region);
        // Scrolling by two row heights brings the third entry to the top, and confirm takes it, so
        // the expected code is index 2 of the loaded list.
        list.scrollBy(0, list.getChildAt(0).getHeight() * 2);
        picker.findViewById(R.id.netease_mpay_oversea__lvu_region_confirm).performClick();
        String chosen = GlobalState.getRuntime().getCountries().get(2).code;
        // March of the year ten years back; the server receives it month first with two digits,
        // e.g. "03-" plus that year.
        enterDate("3", String.valueOf(YEAR - 10));
        // The page asks to confirm the date in a dialog, and only after that does the server get
        // the date and region.
        confirmDialog();
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__lvu_email) != null);
        assertEquals("03-" + (YEAR - 10), account.birthDate);
        assertEquals(chosen, account.region);

        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__lvu_email)).setText("parent@example.com");
        // The guardian mail is also confirmed in a dialog before it reaches the server.
        click(R.id.netease_mpay_oversea__positive_button);
        confirmDialog();
        await(() -> !heard.isEmpty());
        assertEquals("parent@example.com", account.guardianMail);
        // A completed verify reports "success <uid>" for the restored account and finishes the
        // page.
        assertEquals("[success " + account.uid + "]", heard.toString());
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void badDatesAndMailsShowTheirToastAndSendNothingAndClosingEndsTheLogin() throws Exception {
        login();
        await(() -> !GlobalState.getRuntime().getCountries().isEmpty());
        // Calendar.MONTH counts from 0, so +2 is next month: in the current year that date is in
        // the future. In December this gives 13, which is refused too.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 2;
        // Three refused dates: month 13, a month in the future, and an empty year.
        String[][] dates = {{"13", "2000"}, {String.valueOf(month), String.valueOf(YEAR)}, {"5", ""}};
        for (String[] date : dates) {
            enterDate(date[0], date[1]);
            assertEquals(sdk.getString(R.string.netease_mpay_oversea__lvu_date_tips), ShadowToast.getTextOfLatestToast());
            // A refused date shows only the date toast; no confirm dialog opens.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        assertNull(account.birthDate);

        // A January birth date one year back is accepted and leads to the guardian mail page.
        enterDate("1", String.valueOf(YEAR - 1));
        confirmDialog();
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__lvu_email) != null);
        // Clears the date dialog so the null check below only sees a dialog opened by the mail
        // step.
        ShadowAlertDialog.reset();
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__lvu_email)).setText("parent@");
        click(R.id.netease_mpay_oversea__positive_button);
        assertEquals(sdk.getString(R.string.netease_mpay_oversea__safe_mail_format_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Closing the page ends the login with failure 10010, and no guardian mail reaches the
        // server.
        click(R.id.netease_mpay_oversea__lvu_close);
        assertEquals("[failure 10010]", heard.toString());
        assertTrue(sdk.isFinishing());
        assertNull(account.guardianMail);
    }

    @Test
    public void inChineseAndJapaneseTheYearComesFirst() throws Exception {
        // In both languages the field with the month id carries the year hint, so enterDate's
        // first value is the year here.
        for (GameLanguage language : new GameLanguage[]{GameLanguage.ZH_CN, GameLanguage.JA}) {
            GlobalState.getConfig().setLanguage(language);
            login();
            await(() -> !GlobalState.getRuntime().getCountries().isEmpty());
            assertEquals(sdk.getString(R.string.netease_mpay_oversea__year_hint),
                    ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__lvu_date_month)).getHint().toString());
            enterDate("2000", "5");
            // The confirm message shows year then month, padded, e.g. 2000-05.
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2000-05"));
        }
        // Only the last language's dialog is confirmed. The server still stores month first,
        // 05-2000, and an adult date needs no guardian mail, so the callback fires next.
        confirmDialog();
        await(() -> !heard.isEmpty());
        assertEquals("05-2000", account.birthDate);
    }

    // Recovers an account by its safe mail; its token login is the one the server asks to verify.
    private void login() throws Exception {
        ShadowAlertDialog.reset();
        account = server.newAccount(2);
        account.safeMail = MAIL;
        LoginLauncher.openRestoreAccount(host, new LoginData(LaunchMode.RESTORE_ACCOUNT, callback));
        show();
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__mail_input)).setText(MAIL);
        click(R.id.netease_mpay_oversea__positive_button);
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__code_input) != null);
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__code_input)).setText(server.mailCode(MAIL));
        click(R.id.netease_mpay_oversea__positive_button);
        // The restore must be confirmed in a dialog before the login runs, and the date page
        // appears only after that login.
        confirmDialog();
        await(() -> sdk.findViewById(R.id.netease_mpay_oversea__lvu_date) != null);
    }

    // Types into the date fields in the layout's order and confirms.
    private void enterDate(String first, String second) {
        // Resetting lets a caller tell whether this confirm opened a new dialog.
        ShadowAlertDialog.reset();
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__lvu_date_month)).setText(first);
        ((EditText) sdk.findViewById(R.id.netease_mpay_oversea__lvu_date_year)).setText(second);
        click(R.id.netease_mpay_oversea__positive_button);
    }

    private void confirmDialog() throws Exception {
        // Polls until a dialog is showing, since it may appear only after a server reply.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the reset, the next confirmDialog waits for a new dialog instead of clicking this
        // one again.
        ShadowAlertDialog.reset();
    }

    private String text(int id) {
        return ((TextView) sdk.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Advances the main looper one second so delayed main-thread work finishes before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sdk.findViewById(id).performClick();
    }
}
