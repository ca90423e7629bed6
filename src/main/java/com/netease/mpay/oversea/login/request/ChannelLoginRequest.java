/*
 * Login request for an account reached through a third-party sign-in. The credential's identity
 * and token become channel_uid and channel_token, with remember on. They go to login/channel
 * through TokenLoginRequest's request and reporting.
 */
package com.netease.mpay.oversea.login.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.login.RequestFactory;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.ui.callback.LoginCallback;

import java.util.ArrayList;

import signin.ThirdPartySignIn;

/**
 * Logs in the channel's identity that a third-party sign-in gave: the server answers the account
 * bound to it, a new one on its first login.
 */
public class ChannelLoginRequest extends TokenLoginRequest {

    public ChannelLoginRequest(Activity activity, String gameId, AccountType channel, ThirdPartySignIn.Credential credential,
                               String lastUid, LaunchMode launchMode, LoginCallback callback) {
        // credential must not be null, since its fields are read here; reSubmit is false, and that
        // value reaches onLoginSuccess.
        super(activity, gameId, "login/channel", RequestFactory.buildLoginParams(channel, credential.identity,
                credential.token, lastUid, true, launchMode, new ArrayList<RequestParam>()), false, callback);
    }
}
