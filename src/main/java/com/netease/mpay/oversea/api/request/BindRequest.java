/*
 * One ApiTask serves three server paths: the caller picks the path and passes the account, the
 * channel and, for a bind, the credential a sign-in gave. buildResult sends the account's uid and
 * token with whichever channel fields are set, then copies the answer's account type and bound
 * list onto the same LoginInfo object, saves it and returns it to the callback. isBound only reads
 * that stored list and sends no request.
 */
package com.netease.mpay.oversea.api.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.json.JSONObject;

import java.util.Arrays;

import signin.ThirdPartySignIn;

/**
 * Asks the server about the sign-in channels of the account: path "account/bindings" reads them,
 * "account/bind" binds the channel's identity that a sign-in gave, "account/unbind" unbinds the
 * channel. The account is stored again with the type and bound channels (bindInfo) the server
 * answers.
 */
public class BindRequest extends ApiTask<LoginInfo> {
    private final String path;
    private final LoginInfo account;
    private final AccountType channel;
    private final ThirdPartySignIn.Credential credential;

    public BindRequest(Activity activity, String gameId, String path, LoginInfo account, AccountType channel,
                       ThirdPartySignIn.Credential credential, RequestCallback<LoginInfo> callback) {
        super(activity, gameId, account.uid, callback);
        this.path = path;
        this.account = account;
        this.channel = channel;
        this.credential = credential;
    }

    public static boolean isBound(LoginInfo account, AccountType channel) {
        // bindInfo is a comma-separated list of type codes compared as whole entries: with "1,5",
        // a channel of code 5 is bound and one of code 15 is not.
        return account.bindInfo != null && Arrays.asList(account.bindInfo.split(",")).contains(String.valueOf(channel.getCode()));
    }

    @Override
    protected LoginInfo buildResult(Session session) throws ApiException {
        ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(path) {
            @Override
            protected JSONObject parse(JSONObject answer) {
                return answer;
            }
        };
        request.params.add(new StringParam("uid", account.uid));
        request.params.add(new StringParam("token", account.token));
        // A null channel or credential still adds the parameter, with a null value.
        request.params.add(new StringParam("account_type", channel != null ? String.valueOf(channel.getCode()) : null));
        request.params.add(new StringParam("channel_uid", credential != null ? credential.identity : null));
        request.params.add(new StringParam("channel_token", credential != null ? credential.token : null));
        JSONObject answer = new ApiClient<JSONObject>(activity, gameId).execute(request);
        // The account passed in is changed in place, so the caller's own LoginInfo reflects the
        // answer; a missing account_type reads as 0 through optInt.
        account.accountType = AccountType.fromCode(answer.optInt("account_type"));
        account.bindInfo = answer.optString("bound");
        session.storage.accounts().saveLoginInfo(account);
        return account;
    }
}
