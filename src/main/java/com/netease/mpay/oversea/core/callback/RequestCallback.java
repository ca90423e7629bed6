/*
 * Routes the outcome of an ApiTask to one of several handler methods. deliver inspects the
 * ApiException and its server answer, then picks success, local error, login step, popup, unknown
 * token, replaced token or plain failure, in that order. Subclasses override only the outcomes
 * they treat differently, and everything else funnels into onFailure. The activity and game id
 * given at construction serve the failure log and the wiping of the stored token on an expired
 * answer.
 */
package com.netease.mpay.oversea.core.callback;

import android.app.Activity;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.widget.log.Logger;

/**
 * The outcome of a server request, one method per outcome. onSuccess and onFailure are required;
 * an outcome whose method a caller does not override reaches onFailure.
 */
public abstract class RequestCallback<T> {
    /**
     * Used only to open the account store when a replaced token must be wiped.
     */
    private final Activity activity;
    private final String gameId;
    /**
     * Appears only in the failure log line; callers such as LogoutFlow pass null, which then logs
     * as null.
     */
    private final LaunchMode launchMode;

    public RequestCallback(Activity activity, String gameId, LaunchMode launchMode) {
        this.activity = activity;
        this.gameId = gameId;
        this.launchMode = launchMode;
    }

    public abstract void onSuccess(T result);

    // The server answered an error.
    public abstract void onFailure(ErrorInfo info);

    // No answer: no connection, an HTTP error or an unreadable answer; or a check on this side.
    public void onError(ErrorInfo info) {
        onFailure(info);
    }

    // The server answered an error to be shown in a dialog.
    public void onPopup(int popupType, ErrorInfo info) {
        onFailure(info);
    }

    // The server answered that the account must take the login step `state` first.
    public void onLoginResult(String state, ServerError error) {
        // Builds the ErrorInfo from the answer itself, since this path receives the ServerError
        // and not an ErrorInfo.
        onFailure(new ErrorInfo(error.code, error.message));
    }

    // The server does not know the account's token.
    public void onAuthFailure(ErrorInfo info) {
        onFailure(info);
    }

    // The account's token was replaced by a newer login; the stored token is wiped first.
    public void onAuthExpired(ErrorInfo info) {
        onFailure(info);
    }

    /**
     * Runs on the main thread when called from ApiTask.report. The checks run in a fixed order, so
     * an answer with both a state and a popup type goes to onLoginResult, and one with a popup
     * type and code AUTH_EXPIRED goes to onPopup without the token being wiped.
     */
    public final void deliver(T result, ApiException error) {
        if (error == null) {
            onSuccess(result);
            return;
        }
        ErrorInfo info = error.info;
        ServerError answer = error.serverError;
        // Every failure is logged once here, before dispatch, whichever handler then runs.
        Logger.log(launchMode + " request of game " + gameId + " failed: " + info.code + " " + info.message);
        if (answer == null) {
            onError(info);
        } else if (answer.state != null) {
            onLoginResult(answer.state, answer);
        } else if (answer.popupType != 0) {
            onPopup(answer.popupType, info);
        } else if (answer.code == ServerError.AUTH_FAILED) {
            onAuthFailure(info);
        } else if (answer.code == ServerError.AUTH_EXPIRED) {
            // The wipe comes before onAuthExpired, so that handler already sees the stored account
            // without its token.
            new AccountLoader(activity, gameId).accounts().wipeLoginToken();
            onAuthExpired(info);
        } else {
            onFailure(info);
        }
    }
}
