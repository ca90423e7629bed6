/*
 * Drives a logout from the stored account through the server's account/logout call on a background
 * ApiTask, with an inline RequestCallback handling the answer on the main thread. That callback
 * turns the token-unknown and token-replaced answers into success, so both end in the same local
 * logout and onDone. Every other outcome goes to the SDK callback. The request sends the account's
 * uid and token next to the game id that ApiClient adds.
 */
package com.netease.mpay.oversea.flow;

import android.app.Activity;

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
 * Logs the current account out: at the server, then here through accounts().logout(), then runs
 * onDone. An account without a valid token is only logged out here, and a token the server no
 * longer takes counts as logged out there. Any other failure reaches callback.onError and leaves
 * the account signed in.
 */
public class LogoutFlow {

    public void start(final Activity activity, final GlobalState.SdkCallback callback, final Runnable onDone) {
        final String gameId = GlobalState.getConfig().getGameId();
        final AccountLoader loader = new AccountLoader(activity, gameId);
        // Read once here; the request below sends this snapshot's uid and token even if the store
        // changes meanwhile.
        final LoginInfo account = loader.accounts().getLoginInfo();
        // This path skips the network, so onDone runs synchronously on the calling thread; after a
        // server answer it runs on the main thread instead.
        if (account == null || !account.isValid()) {
            loader.accounts().logout();
            onDone.run();
            return;
        }
        // The null launch mode only shows up in RequestCallback's failure log.
        new ApiTask<Void>(activity, gameId, account.uid, new RequestCallback<Void>(activity, gameId, null) {
            @Override
            public void onSuccess(Void result) {
                loader.accounts().logout();
                onDone.run();
            }

            @Override
            public void onAuthFailure(ErrorInfo info) {
                // An unknown token is treated as already logged out at the server, so the same
                // local logout and onDone follow.
                onSuccess(null);
            }

            @Override
            public void onAuthExpired(ErrorInfo info) {
                // deliver has already wiped the stored token before this handler is called.
                onSuccess(null);
            }

            @Override
            public void onFailure(ErrorInfo info) {
                // onDone is not run on this path, and the local account is left as it was.
                callback.onError(info.code, info.message);
            }
        }) {
            @Override
            protected Void buildResult(Session session) throws ApiException {
                ApiRequest<Void> request = new ApiRequest<Void>("account/logout") {
                    @Override
                    protected Void parse(JSONObject answer) {
                        // The success answer carries nothing that is needed, so onSuccess receives
                        // null.
                        return null;
                    }
                };
                request.params.add(new StringParam("uid", account.uid));
                request.params.add(new StringParam("token", account.token));
                return new ApiClient<Void>(activity, gameId).execute(request);
            }
        }.execute();
    }
}
