/*
 * fetch posts the account's uid and token to "account/info" through an anonymous ApiTask, and
 * parse hands the answer's JSON object to onSuccess unchanged. onSuccess reloads storage instead
 * of writing to the account it was given, since another login may have replaced the stored account
 * while the request was running.
 */
package com.netease.mpay.oversea.api.user;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.json.JSONObject;

/**
 * Asks the server for an account's display name and safe mail and writes them into the stored
 * account, if that is still the same account when the answer comes. A failure is only logged.
 */
public class UserInfoFetcher {
    private final Activity activity;
    private final String gameId;
    private final LoginInfo account;

    public UserInfoFetcher(Activity activity, String gameId, LoginInfo account) {
        this.activity = activity;
        this.gameId = gameId;
        this.account = account;
    }

    public void fetch() {
        new ApiTask<JSONObject>(activity, gameId, account.uid, new RequestCallback<JSONObject>(activity, gameId, null) {
            @Override
            public void onSuccess(JSONObject answer) {
                AccountLoader loader = new AccountLoader(activity, gameId);
                LoginInfo current = loader.accounts().getLoginInfo();
                // The uid check keeps one account's answer from landing on another: if u2 is
                // stored by then, an answer fetched for u1 is dropped.
                if (current != null && account.uid.equals(current.uid)) {
                    // A missing display_name keeps the stored name, but safe_mail falls back to
                    // null, so an answer without it clears the stored safe mail.
                    current.displayName = answer.optString("display_name", current.displayName);
                    current.safeMail = answer.optString("safe_mail", null);
                    // Only the freshly loaded object is saved; the account given to the
                    // constructor is left unchanged.
                    loader.accounts().saveLoginInfo(current);
                }
            }

            @Override
            public void onFailure(ErrorInfo info) {
            }
        }) {
            @Override
            protected JSONObject buildResult(Session session) throws ApiException {
                ApiRequest<JSONObject> request = new ApiRequest<JSONObject>("account/info") {
                    @Override
                    protected JSONObject parse(JSONObject answer) {
                        return answer;
                    }
                };
                request.params.add(new StringParam("uid", account.uid));
                request.params.add(new StringParam("token", account.token));
                return new ApiClient<JSONObject>(activity, gameId).execute(request);
            }
        }.execute();
    }
}
