/*
 * Runs as an ApiTask: the task calls buildResult with a session, which assembles the
 * "account/auth" request from the constructor's fields and sends it through ApiClient for this
 * game. The answer's body is ignored, since parse gives null, so only whether the call succeeded
 * could matter, and the empty callback methods drop even that.
 */
package com.netease.mpay.oversea.api.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.model.AccountType;

import org.json.JSONObject;

/**
 * Tells the server that an account entered the game through the flow launchMode, from this
 * device. Nothing waits for it: a failure is only logged (a replaced token is wiped, as for every
 * request). reSubmit marks a second report of the same entry; extra is the game's own data.
 */
public class AuthRequest extends ApiTask<Void> {
    private final LaunchMode launchMode;
    private final String uid;
    private final String token;
    private final AccountType accountType;
    private final boolean reSubmit;
    private final String extra;

    public AuthRequest(Activity activity, String gameId, LaunchMode launchMode, String uid, String token,
                       AccountType accountType, boolean reSubmit, String extra) {
        // The callback is built inside the super call, before the fields below are set, so it can
        // use only the constructor's arguments.
        super(activity, gameId, uid, new RequestCallback<Void>(activity, gameId, launchMode) {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(ErrorInfo info) {
            }
        });
        this.launchMode = launchMode;
        this.uid = uid;
        this.token = token;
        this.accountType = accountType;
        this.reSubmit = reSubmit;
        this.extra = extra;
    }

    @Override
    protected Void buildResult(Session session) throws ApiException {
        ApiRequest<Void> request = new ApiRequest<Void>("account/auth") {
            @Override
            protected Void parse(JSONObject answer) {
                return null;
            }
        };
        request.params.add(new StringParam("uid", uid));
        request.params.add(new StringParam("token", token));
        // The type travels as its numeric code, while launch_mode is the enum constant's name, for
        // example "AUTO_LOGIN".
        request.params.add(new StringParam("account_type", String.valueOf(accountType.getCode())));
        request.params.add(new StringParam("launch_mode", launchMode.name()));
        // The device id comes from the session the task hands in when it runs, not from the
        // constructor.
        request.params.add(new StringParam("device_id", session.getDeviceInfo().deviceId));
        // reSubmit true sends "1", false sends "0".
        request.params.add(new StringParam("resubmit", reSubmit ? "1" : "0"));
        request.params.add(new StringParam("extra", extra));
        return new ApiClient<Void>(activity, gameId).execute(request);
    }
}
