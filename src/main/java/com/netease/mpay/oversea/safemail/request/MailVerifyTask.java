/*
 * Asks the server to send a verification code to a mail address for one of five safe mail
 * operations. A with* method chooses the operation by setting type and value. buildResult then
 * runs request, which sends a SendMailCodeRequest with the device id, uid and token through
 * ApiClient and returns its result unchanged.
 */
package com.netease.mpay.oversea.safemail.request;

import android.app.Activity;

import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.response.SendMailCodeResult;
import com.netease.mpay.oversea.safemail.api.SendMailCodeRequest;

public class MailVerifyTask extends ApiTask {
    private String uid;
    private String token;
    /**
     * Stays 0 if no with* method is called before the task runs.
     */
    private int    type;
    private String value;

    public MailVerifyTask(Activity activity, String gameId, String uid, String token, RequestCallback<SendMailCodeResult> callback) {
        super(activity, gameId, uid, callback);
        this.uid = uid;
        this.token = token;
    }

    protected SendMailCodeResult request(ApiTask<SendMailCodeResult>.Session session) throws ApiException {
        return new ApiClient<SendMailCodeResult>(activity, gameId).execute(new SendMailCodeRequest(type, value, session.getDeviceInfo().deviceId, uid, token));
    }

    /**
     * Type codes here are old 1, new 2, unbind 3, retrieve 4 and bind 5. They differ from those in
     * MailSubmitTask, where bind is 1.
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
    protected Object buildResult(ApiTask.Session session) throws ApiException {
        return request(session);
    }

    public MailVerifyTask withUnbindMail(String email) {
        value = email;
        type = 3;
        return this;
    }

    public MailVerifyTask withRetrieveMail(String email) {
        value = email;
        type = 4;
        return this;
    }

    public MailVerifyTask withBindMail(String email) {
        value = email;
        type = 5;
        return this;
    }
}
