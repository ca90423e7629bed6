package com.netease.mpay.oversea.safemail.request;

import android.app.Activity;

import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.response.SendMailCodeResult;
import com.netease.mpay.oversea.safemail.api.SendMailCodeRequest;

/**
 * Sends a mail code request; each with* call overwrites both type and value, so only the last one
 * called takes effect.
 */
public class MailVerifyTask extends ApiTask {
    private String mail;
    private String code;
    private int    type;
    private String value;

    public MailVerifyTask(Activity activity, String gameId, String mail, String code, RequestCallback<SendMailCodeResult> callback) {
        super(activity, gameId, mail, callback);
        this.mail = mail;
        this.code = code;
    }

    /**
     * If no with* method was called, type is still 0 and value null when the request is built.
     */
    protected SendMailCodeResult request(ApiTask<SendMailCodeResult>.Session request) throws ApiException {
        return new ApiClient<SendMailCodeResult>(activity, gameId).execute(new SendMailCodeRequest(type, value, request.getDeviceInfo().deviceId, mail, code));
    }

    /**
     * The type numbers 1 to 5 set by the with* methods are passed unchanged into
     * SendMailCodeRequest.
     */
    public MailVerifyTask withOldMail(String email) {
        value = email;
        type = 1;
        return this;
    }

    public MailVerifyTask withNewMail(String email) {
        value = email;
        type = 2;
        return this;
    }

    @Override
    protected Object buildResult(ApiTask.Session request) throws ApiException {
        return request(request);
    }

    public MailVerifyTask withCode(String smsCode) {
        value = smsCode;
        type = 3;
        return this;
    }

    public MailVerifyTask withPassword(String password) {
        value = password;
        type = 4;
        return this;
    }

    public MailVerifyTask withSecret(String secret) {
        value = secret;
        type = 5;
        return this;
    }
}
