/*
 * Sends one role's JSON for an account to role/sync through an ApiTask, which runs buildResult and
 * passes its answer or error to the RequestCallback. The cache text is built before the request
 * and both outcomes receive it. The uid and token come from the account given to the constructor,
 * not from storage.
 */
package com.netease.mpay.oversea.sync;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.sync.model.RoleSyncResult;

import org.json.JSONObject;

/**
 * Sends a game role of the signed-in account to the server. The callback gets the record of what
 * was sent (cache, which a game may pass on to uploadEmail) and, on a failure, a one-line summary.
 */
public class RoleInfoSyncer {

    /**
     * The game implements this callback; the summary passed to onFailure is the error code and
     * message on one line.
     */
    public interface RoleInfoSyncCallback {
        void onSuccess(RoleSyncResult result, String cache);

        void onFailure(int errorCode, String cache, String summary);
    }

    private final Activity activity;
    private final String gameId;
    private final LoginInfo account;
    private final String roleId;
    /**
     * The role as JSON text; it is sent unchanged as role_info and copied into the cache.
     */
    private final String jsonRoleText;
    private final RoleInfoSyncCallback callback;

    public RoleInfoSyncer(Activity activity, String gameId, LoginInfo account, String roleId, String jsonRoleText,
                          RoleInfoSyncCallback callback) {
        this.activity = activity;
        this.gameId = gameId;
        this.account = account;
        this.roleId = roleId;
        this.jsonRoleText = jsonRoleText;
        this.callback = callback;
    }

    public void execute() {
        // Built once and shared by both outcomes. For example, role "r1" of uid "u9" with text
        // {"lv":3} gives: role r1 of uid u9: {"lv":3}.
        final String cache = "role " + roleId + " of uid " + account.uid + ": " + jsonRoleText;
        // The RequestCallback gets the game id but a null launch mode.
        new ApiTask<RoleSyncResult>(activity, gameId, account.uid, new RequestCallback<RoleSyncResult>(activity, gameId, null) {
            @Override
            public void onSuccess(RoleSyncResult result) {
                callback.onSuccess(result, cache);
            }

            @Override
            public void onFailure(ErrorInfo info) {
                // For example, code 1006 with message "x" gives the summary "role sync failed:
                // 1006 x".
                callback.onFailure(info.code, cache, "role sync failed: " + info.code + " " + info.message);
            }
        }) {
            @Override
            protected RoleSyncResult buildResult(Session session) throws ApiException {
                ApiRequest<RoleSyncResult> request = new ApiRequest<RoleSyncResult>("role/sync") {
                    @Override
                    protected RoleSyncResult parse(JSONObject answer) {
                        RoleSyncResult result = new RoleSyncResult();
                        // A missing role_id or message is read as null.
                        result.roleId = answer.optString("role_id", null);
                        result.message = answer.optString("message", null);
                        return result;
                    }
                };
                request.params.add(new StringParam("uid", account.uid));
                request.params.add(new StringParam("token", account.token));
                request.params.add(new StringParam("role_id", roleId));
                request.params.add(new StringParam("role_info", jsonRoleText));
                // Any ApiException from the call leaves buildResult as its declaration allows, and
                // ApiTask handles it.
                return new ApiClient<RoleSyncResult>(activity, gameId).execute(request);
            }
        }.execute();
    }
}
