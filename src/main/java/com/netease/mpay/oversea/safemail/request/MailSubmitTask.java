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

/**
 * Submits a mail code; as in MailVerifyTask, the last with* call decides type, key and value.
 */
public class MailSubmitTask extends ApiTask {

    private String mail;
    private String token;
    private int    type;
    private String value;
    private String key;

    public MailSubmitTask(Activity activity, String gameId, String mail, String token, RequestCallback<SubmitMailCodeResult> callback) {
        super(activity, gameId, mail, callback);
        this.mail = mail;
        this.token = token;
    }

    // Stores the result on the current account when it belongs to this task's user.
    private void verifyAndSave(ApiTask<SubmitMailCodeResult>.Session request, SubmitMailCodeResult result) throws ApiException {
        AccountLoader accountLoader = new AccountLoader(activity, gameId);
        LoginInfo curr = accountLoader.accounts().getLoginInfo();
        if (curr == null) {
            throw new ApiException(new ErrorInfo(10001, null));
        }
        // The stored account is rewritten only when its userId equals the mail given to the
        // constructor; otherwise nothing is saved and the result is still returned.
        if (curr.uid.equals(mail)) {
            // Rebuilds the account from curr's fields, with safeMail taken from the server result.
            LoginInfo update = new LoginInfo.Builder(curr.uid
                    , curr.token
                    , curr.refreshToken
                    , curr.accountId
                    , curr.accountType
                    , curr.displayName
                    , curr.bindInfo
                    , curr.remember
            ).copyFrom(curr).safeMail(result.safeMail).build();
            request.storage.accounts().saveLoginInfo(update);
        }
    }

    /**
     * The server call runs before the account check, so a missing current account fails the task
     * with error 10001 even after a successful submit.
     */
    protected SubmitMailCodeResult request(ApiTask<SubmitMailCodeResult>.Session request) throws ApiException {
        SubmitMailCodeResult result = new ApiClient<SubmitMailCodeResult>(activity, gameId)
                .execute(new SubmitMailCodeRequest(type, key, value, request.getDeviceInfo().deviceId, mail, token));
        verifyAndSave(request, result);
        return result;
    }

    /**
     * Single-value variants send an empty key with types 3 and 5; the key-value variants use types
     * 1 and 2.
     */
    public MailSubmitTask withValue(String code) {
        key = "";
        value = code;
        type = 3;
        return this;
    }

    public MailSubmitTask withKeyValue(String first, String second) {
        key = first;
        value = second;
        type = 1;
        return this;
    }

    public MailSubmitTask withSecondValue(String code) {
        key = "";
        value = code;
        type = 5;
        return this;
    }

    public MailSubmitTask withSecondKeyValue(String first, String second) {
        key = first;
        value = second;
        type = 2;
        return this;
    }

    @Override
    protected Object buildResult(ApiTask.Session request) throws ApiException {
        return request(request);
    }

}
