/*
 * Builds one request to the verify endpoint. The constructor adds uid and token, the optional with
 * methods append the user's answers, and buildResult sends the request through ApiClient.
 */
package com.netease.mpay.oversea.verify.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.state.GlobalState;

import org.json.JSONObject;

/**
 * Sends what the user entered on a verification page for the login being verified (the
 * callback's loginInfo). The callback gets the verify answer as JSON text, for ResultParser.
 */
public class VerifyRequest extends ApiTask<String> {
    /**
     * One request object per instance. Params accumulate in call order, so calling a with method
     * twice adds its keys twice.
     */
    private final ApiRequest<String> request = new ApiRequest<String>("verify") {
        @Override
        protected String parse(JSONObject answer) {
            // Returns the whole answer object as text instead of parsing it, so ResultParser can
            // read it later.
            return answer.toString();
        }
    };

    public VerifyRequest(Activity activity, VerifyCallback callback) {
        // The login uid also goes to ApiTask. Both params come from the callback's loginInfo,
        // which therefore must not be null.
        super(activity, GlobalState.getConfig().getGameId(), callback.loginInfo.uid, callback);
        request.params.add(new StringParam("uid", callback.loginInfo.uid));
        request.params.add(new StringParam("token", callback.loginInfo.token));
    }

    // date is month-year (MM-YYYY); region is the code of a RegionItem.
    public VerifyRequest withBirthDate(String date, String region) {
        request.params.add(new StringParam("birth_date", date));
        request.params.add(new StringParam("region", region));
        // Returns this so the calls can be chained before the task starts.
        return this;
    }

    public VerifyRequest withEmail(String email) {
        request.params.add(new StringParam("email", email));
        return this;
    }

    @Override
    protected String buildResult(Session session) throws ApiException {
        return new ApiClient<String>(activity, gameId).execute(request);
    }
}
