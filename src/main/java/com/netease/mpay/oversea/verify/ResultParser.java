/*
 * Turns the JSON text that a VerifyRequest hands its callback into a PageEvent for the login flow.
 */
package com.netease.mpay.oversea.verify;

import android.app.Activity;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.ui.PageEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser {

    /**
     * Reads a verify answer for the account uid: its login (token, account type) and the
     * verification step still to take (state), none when the login is complete.
     */
    public static PageEvent parse(String response, String uid, Activity activity) {
        // A JSON failure becomes a Failure with code -1 that carries the raw response in its
        // message, so no JSONException escapes to the caller.
        try {
            ServerError login = ServerError.from(new JSONObject(response));
            // The uid is set on the parsed answer so that the Success event carries the account it
            // is for.
            login.uid = uid;
            return new PageEvent.Success(LaunchMode.LOGIN, login.state, login);
        } catch (JSONException e) {
            return new PageEvent.Failure(LaunchMode.LOGIN, new ErrorInfo(-1, "unreadable answer: " + response));
        }
    }
}
