/*
 * A background login call whose answer, success or error, is read as a ServerError and reported
 * straight to a LoginCallback. buildResult copies the stored params into a request for the chosen
 * path. report replaces ApiTask's default and sorts the outcome itself, so no RequestCallback is
 * involved. The subclasses differ only in path and params.
 */
package com.netease.mpay.oversea.login.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.ui.callback.LoginCallback;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Logs in with a user id and token (in params, from RequestFactory.buildLoginParams). The other
 * logins extend it with their own path of the server, which answers the same way.
 */
public class TokenLoginRequest extends ApiTask<ServerError> {
    private final String path;
    private final ArrayList<RequestParam> params;
    private final boolean reSubmit;
    private final LoginCallback callback;

    public TokenLoginRequest(Activity activity, String gameId, ArrayList<RequestParam> params, boolean reSubmit, LoginCallback callback) {
        this(activity, gameId, "login/token", params, reSubmit, callback);
    }

    protected TokenLoginRequest(Activity activity, String gameId, String path, ArrayList<RequestParam> params, boolean reSubmit, LoginCallback callback) {
        // No uid and no RequestCallback are passed; report below replaces the default delivery,
        // which would otherwise call the null callback.
        super(activity, gameId, null, null);
        this.path = path;
        this.params = params;
        this.reSubmit = reSubmit;
        this.callback = callback;
    }

    @Override
    protected ServerError buildResult(Session session) throws ApiException {
        ApiRequest<ServerError> request = new ApiRequest<ServerError>(path) {
            @Override
            protected ServerError parse(JSONObject answer) {
                return ServerError.from(answer);
            }
        };
        // The params list is copied into a fresh request on each run and is not changed, so the
        // task can run again with the same parameters.
        request.params.addAll(params);
        return new ApiClient<ServerError>(activity, gameId).execute(request);
    }

    @Override
    protected void report(ServerError result, ApiException error) {
        if (error == null) {
            // A success answer may still carry a state, for a login that is not yet complete, and
            // it reaches onLoginSuccess with that state, which may be null.
            callback.onLoginSuccess(result.state, result, reSubmit);
        } else if (error.serverError == null) {
            callback.onError(error.info);
        } else if (error.serverError.state != null) {
            // An error answer with a state counts as a login that needs a further step, so it also
            // reaches onLoginSuccess, with the error answer as the result.
            callback.onLoginSuccess(error.serverError.state, error.serverError, reSubmit);
        } else if (error.serverError.popupType != 0) {
            callback.onPopup(error.serverError.popupType, error.info);
        } else {
            // Unlike RequestCallback.deliver, token codes get no special case here: no token is
            // wiped, nothing is logged, and they end in onFailure.
            callback.onFailure(error.info);
        }
    }
}
