/*
 * Guest login: builds the shared login parameters with the guest account type, no channel identity
 * and remember on, and sends them to login/guest through TokenLoginRequest.
 */
package com.netease.mpay.oversea.login.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.login.RequestFactory;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.ui.callback.LoginCallback;

import java.util.ArrayList;

/**
 * Logs in as a guest: the server answers a guest account.
 */
public class GuestLoginRequest extends TokenLoginRequest {

    public GuestLoginRequest(Activity activity, String gameId, String lastUid, LaunchMode launchMode, LoginCallback callback) {
        // lastUid may be null, and then no last_uid parameter is sent; reSubmit is false.
        super(activity, gameId, "login/guest", RequestFactory.buildLoginParams(AccountType.GUEST, null, null, lastUid,
                true, launchMode, new ArrayList<RequestParam>()), false, callback);
    }
}
