/*
 * Checks a mailed retrieve code as an ApiTask. buildResult makes a one-off request to
 * "mail/verify_code" carrying the code and the mail, and sends it through an ApiClient for this
 * task's activity and game id. It hands back the parsed VerifyMailCodeResult. A failed call leaves
 * buildResult as an ApiException instead of a result.
 */
package com.netease.mpay.oversea.safemail.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.safemail.model.VerifyMailCodeResult;

import org.json.JSONObject;

/**
 * Checks a retrieve code mailed to email; the answer names the account and gives a login token.
 */
public class VerifyMailCodeRequest extends ApiTask<VerifyMailCodeResult> {
    private final String code;
    private final String email;

    public VerifyMailCodeRequest(Activity activity, String gameId, String code, String email, RequestCallback<VerifyMailCodeResult> callback) {
        super(activity, gameId, null, callback);
        this.code = code;
        this.email = email;
    }

    @Override
    protected VerifyMailCodeResult buildResult(Session session) throws ApiException {
        // The anonymous subclass keeps the parsing next to the one request that uses it.
        // "message", "uid" and "token" map to message, userId and token, and any absent key gives
        // null.
        ApiRequest<VerifyMailCodeResult> request = new ApiRequest<VerifyMailCodeResult>("mail/verify_code") {
            @Override
            protected VerifyMailCodeResult parse(JSONObject answer) {
                VerifyMailCodeResult result = new VerifyMailCodeResult();
                result.message = answer.optString("message", null);
                result.userId = answer.optString("uid", null);
                result.token = answer.optString("token", null);
                return result;
            }
        };
        request.params.add(new StringParam("code", code));
        request.params.add(new StringParam("mail", email));
        return new ApiClient<VerifyMailCodeResult>(activity, gameId).execute(request);
    }
}
