/*
 * Submits a verification code for a safe mail operation and, when the current stored login belongs
 * to the same uid, writes the returned safe mail into it. A with* method picks the operation by
 * setting type, key and value before the task runs; if none is called, type stays 0 and value
 * null. When the task runs, buildResult calls request, which executes a SubmitMailCodeRequest
 * through ApiClient and then passes the result to verifyAndSave.
 */
package com.netease.mpay.oversea.safemail.request;

import android.app.Activity;

import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.safemail.api.SubmitMailCodeRequest;
import com.netease.mpay.oversea.safemail.api.SubmitMailCodeResult;

public class MailSubmitTask extends ApiTask {

    /**
     * Sent with the request alongside token, and compared with the stored login's uid in
     * verifyAndSave.
     */
    private String uid;
    private String token;
    private int    type;
    private String value;
    /**
     * Set to the email by withBindCode and withNewMailCode; the other two variants carry no email
     * here.
     */
    private String key;

    public MailSubmitTask(Activity activity, String gameId, String uid, String token, RequestCallback<SubmitMailCodeResult> callback) {
        super(activity, gameId, uid, callback);
        this.uid = uid;
        this.token = token;
    }

    // Stores the result on the current account when it belongs to this task's user.
    private void verifyAndSave(ApiTask<SubmitMailCodeResult>.Session session, SubmitMailCodeResult result) throws ApiException {
        AccountLoader accountLoader = new AccountLoader(activity, gameId);
        LoginInfo curr = accountLoader.accounts().getLoginInfo();
        // This check runs after the server call has already succeeded, so a missing current login
        // fails the task even though the submission went through.
        if (curr == null) {
            throw new ApiException(new ErrorInfo(10001, null));
        }
        // The stored account is rewritten only when its uid equals the uid given to the
        // constructor; otherwise nothing is saved and the result is still returned.
        if (curr.uid.equals(uid)) {
            // The builder is seeded from curr, and safeMail then sets that one field to the value
            // the server returned.
            LoginInfo update = new LoginInfo.Builder(curr.uid
                    , curr.token
                    , curr.refreshToken
                    , curr.accountId
                    , curr.accountType
                    , curr.displayName
                    , curr.bindInfo
                    , curr.remember
            ).copyFrom(curr).safeMail(result.safeMail).build();
            session.storage.accounts().saveLoginInfo(update);
        }
    }

    protected SubmitMailCodeResult request(ApiTask<SubmitMailCodeResult>.Session session) throws ApiException {
        SubmitMailCodeResult result = new ApiClient<SubmitMailCodeResult>(activity, gameId)
                .execute(new SubmitMailCodeRequest(type, key, value, session.getDeviceInfo().deviceId, uid, token));
        // If execute throws ApiException, this line is never reached, so nothing is stored for a
        // failed submission.
        verifyAndSave(session, result);
        return result;
    }

    /**
     * Each with* method overwrites all three request fields and returns this for chaining, so only
     * the last call counts. Type codes are bind 1, new mail 2, old mail 3 and unbind 5.
     */
    public MailSubmitTask withOldMailCode(String code) {
        key = "";
        value = code;
        type = 3;
        return this;
    }

    public MailSubmitTask withBindCode(String email, String code) {
        key = email;
        value = code;
        type = 1;
        return this;
    }

    public MailSubmitTask withUnbindCode(String code) {
        key = "";
        value = code;
        type = 5;
        return this;
    }

    public MailSubmitTask withNewMailCode(String email, String code) {
        key = email;
        value = code;
        type = 2;
        return this;
    }

    @Override
    protected Object buildResult(ApiTask.Session session) throws ApiException {
        return request(session);
    }

}
