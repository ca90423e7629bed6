/*
 * Posts to "mail/submit_code" with six string parameters, the int type turned to text, and parse
 * lifts the account's safe mail out of the answer into a SubmitMailCodeResult.
 */
package com.netease.mpay.oversea.safemail.api;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.net.ApiRequest;

import org.json.JSONObject;

/**
 * Submits a mailed code; type is MailSubmitTask's, key the mail it sets (or ""), value the code.
 */
public class SubmitMailCodeRequest extends ApiRequest<SubmitMailCodeResult> {

    public SubmitMailCodeRequest(int type, String key, String value, String deviceId, String uid, String token) {
        super("mail/submit_code");
        params.add(new StringParam("type", String.valueOf(type)));
        params.add(new StringParam("key", key));
        params.add(new StringParam("value", value));
        params.add(new StringParam("device_id", deviceId));
        params.add(new StringParam("uid", uid));
        params.add(new StringParam("token", token));
    }

    @Override
    protected SubmitMailCodeResult parse(JSONObject answer) {
        SubmitMailCodeResult result = new SubmitMailCodeResult();
        // A missing "safe_mail" key gives null, not an empty string.
        result.safeMail = answer.optString("safe_mail", null);
        return result;
    }
}
