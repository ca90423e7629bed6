/*
 * refresh reads the stored account once and builds an anonymous ApiTask whose buildResult posts
 * its uid and token to "account/refresh" and parses the answer's "token". The RequestCallback then
 * routes the outcome: success writes the token into that same LoginInfo, saves it and builds the
 * User through LoginLauncher.toUser, while a rejected or expired token logs the stored account
 * out.
 */
package com.netease.mpay.oversea.api.user;

import android.app.Activity;

import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.json.JSONObject;

/**
 * Trades the current account's token for a new one. The new token is stored and the callback
 * gets the account; a token the server no longer takes logs the account out (onLogout); any
 * other failure is onFailure.
 */
public class RefreshRequest {
    private final Activity activity;

    public RefreshRequest(Activity activity) {
        this.activity = activity;
    }

    public void refresh(final RefreshCallback callback) {
        final String gameId = GlobalState.getConfig().getGameId();
        final AccountLoader loader = new AccountLoader(activity, gameId);
        // Read before the task runs and captured by both the request and the callback, so the
        // token sent and the token replaced belong to the same object.
        final LoginInfo account = loader.accounts().getLoginInfo();
        new ApiTask<String>(activity, gameId, account.uid, new RequestCallback<String>(activity, gameId, LaunchMode.REFRESH) {
            @Override
            public void onSuccess(String token) {
                account.token = token;
                loader.accounts().saveLoginInfo(account);
                callback.onSuccess(LoginLauncher.toUser(loader, account));
            }

            @Override
            public void onAuthFailure(ErrorInfo info) {
                loader.accounts().logout();
                callback.onLogout();
            }

            @Override
            public void onAuthExpired(ErrorInfo info) {
                // An expired token is handled exactly like a rejected one: the stored account is
                // logged out and onLogout is called.
                onAuthFailure(info);
            }

            @Override
            public void onFailure(ErrorInfo info) {
                callback.onFailure();
            }
        }) {
            @Override
            protected String buildResult(Session session) throws ApiException {
                ApiRequest<String> request = new ApiRequest<String>("account/refresh") {
                    @Override
                    protected String parse(JSONObject answer) {
                        // optString with a null fallback gives null when the answer has no
                        // "token".
                        return answer.optString("token", null);
                    }
                };
                request.params.add(new StringParam("uid", account.uid));
                request.params.add(new StringParam("token", account.token));
                return new ApiClient<String>(activity, gameId).execute(request);
            }
        }.execute();
    }
}
