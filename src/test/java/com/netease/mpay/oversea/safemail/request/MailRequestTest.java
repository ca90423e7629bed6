/*
 * Calls MailVerifyTask and MailSubmitTask directly for a signed-in guest and checks their error
 * paths. Outcome records which of the three callbacks fired and sets done, which the tests poll
 * through await. One test sends a bind code and then submits a wrong one; the other sends with a
 * token the server has since replaced.
 */
package com.netease.mpay.oversea.safemail.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.netease.mpay.oversea.FlowHarness;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.net.response.SendMailCodeResult;
import com.netease.mpay.oversea.safemail.api.SubmitMailCodeResult;
import com.netease.mpay.oversea.storage.model.AccountType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SdkServer;

/** The mail requests' error answers (the safe-mail screens take their successes). */
@RunWith(RobolectricTestRunner.class)
public class MailRequestTest extends FlowHarness {
    private static final String MAIL = "player@example.com";

    private SdkServer.Account account;

    /** Records what a request reported. */
    private class Outcome<T> extends RequestCallback<T> {
        T result;
        ErrorInfo failure;
        ErrorInfo authExpired;
        boolean done;

        Outcome() {
            // Each Outcome is bound to the harness's host and game under
            // LaunchMode.SECURITY_EMAIL.
            super(host, game, LaunchMode.SECURITY_EMAIL);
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
    public void signInGuest() {
        account = signIn(AccountType.GUEST);
    }

    @Test
    public void wrongCodeFailsAndStoresNothing() throws Exception {
        Outcome<SendMailCodeResult> sent = new Outcome<>();
        new MailVerifyTask(host, game, account.uid, account.token, sent).withBindMail(MAIL).execute();
        // The send must succeed first so that the server holds a code for MAIL to compare against.
        await(() -> sent.done);
        assertNotNull(sent.result);
        String code = server.mailCode(MAIL);

        Outcome<SubmitMailCodeResult> submitted = new Outcome<>();
        // Picks a six-digit code sure to differ from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        new MailSubmitTask(host, game, account.uid, account.token, submitted).withBindCode(MAIL, code.equals("000000") ? "111111" : "000000").execute();
        await(() -> submitted.done);

        // The wrong code fails with 1206, and neither the server's account nor the locally stored
        // login gains the mail.
        assertEquals(1206, submitted.failure.code);
        assertNull(server.accounts.get(account.uid).safeMail);
        assertNull(stored().safeMail);
    }

    @Test
    public void replacedTokenReachesOnAuthExpiredAndWipesStoredToken() throws Exception {
        String oldToken = account.token;
        // Issuing a new token leaves the one kept in oldToken stale at the server.
        server.issueToken(account);

        Outcome<SendMailCodeResult> sent = new Outcome<>();
        new MailVerifyTask(host, game, account.uid, oldToken, sent).withBindMail(MAIL).execute();
        await(() -> sent.done);

        // The stale token is reported through onAuthExpired, not onFailure, and the token in the
        // stored login ends up null.
        assertEquals(ServerError.AUTH_EXPIRED, sent.authExpired.code);
        assertNull(stored().token);
    }
}
