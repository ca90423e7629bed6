/*
 * Posts to "mail/send_code" with five string parameters, the int type turned to text. parse never
 * reads the answer and always returns an empty SendMailCodeResult, so the result carries no data.
 */
package com.netease.mpay.oversea.safemail.api;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.response.SendMailCodeResult;

import org.json.JSONObject;

/**
 * Asks the server to mail a code; type is MailVerifyTask's, value the mail it goes to.
 */
public class SendMailCodeRequest extends ApiRequest<SendMailCodeResult> {

    public SendMailCodeRequest(int type, String value, String deviceId, String uid, String token) {
        super("mail/send_code");
        params.add(new StringParam("type", String.valueOf(type)));
        params.add(new StringParam("value", value));
        params.add(new StringParam("device_id", deviceId));
        params.add(new StringParam("uid", uid));
        params.add(new StringParam("token", token));
    }

    @Override
    protected SendMailCodeResult parse(JSONObject answer) {
        return new SendMailCodeResult();
    }
}
