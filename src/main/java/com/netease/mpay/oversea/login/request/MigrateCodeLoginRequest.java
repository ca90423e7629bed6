/*
 * Login by migrate code. Only the code, plus the game id that ApiClient adds, is sent to
 * login/migrate_code, without the shared login parameters.
 */
package com.netease.mpay.oversea.login.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.ui.callback.LoginCallback;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Logs in with a migrate code: the server answers the account the code belongs to.
 */
public class MigrateCodeLoginRequest extends TokenLoginRequest {

    public MigrateCodeLoginRequest(Activity activity, String gameId, String code, LoginCallback callback) {
        // The singleton list is copied into an ArrayList because the constructor takes that type;
        // no account type, remember flag or launch mode is sent.
        super(activity, gameId, "login/migrate_code",
                new ArrayList<RequestParam>(Collections.singletonList(new StringParam("code", code))), false, callback);
    }
}
