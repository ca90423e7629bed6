/*
 * Builds the parameter list that the login requests share. It appends to the list the caller
 * passes and returns that same list, so parameters the caller already placed come first.
 */
package com.netease.mpay.oversea.login;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.storage.model.AccountType;

import java.util.ArrayList;

public class RequestFactory {

    /**
     * The parameters of a login request: the given ones plus the account type, the channel's
     * identity (when there is one), the uid of the stored account (when there is one), whether to
     * remember the login and the flow.
     */
    public static ArrayList<RequestParam> buildLoginParams(AccountType accountType, String channelUid, String channelToken,
                                                           String lastUid, boolean remember, LaunchMode launchMode,
                                                           ArrayList<RequestParam> params) {
        // Sent as the numeric code in text; for example, a code of 3 becomes "3".
        params.add(new StringParam("account_type", String.valueOf(accountType.getCode())));
        // channelToken is sent only when channelUid is non-null, and it is not checked itself.
        if (channelUid != null) {
            params.add(new StringParam("channel_uid", channelUid));
            params.add(new StringParam("channel_token", channelToken));
        }
        if (lastUid != null) {
            params.add(new StringParam("last_uid", lastUid));
        }
        // The flag goes as "true" or "false", and the launch mode as its enum constant name.
        params.add(new StringParam("remember", String.valueOf(remember)));
        params.add(new StringParam("launch_mode", launchMode.name()));
        return params;
    }
}
