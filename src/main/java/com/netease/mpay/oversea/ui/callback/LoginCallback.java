/*
 * Declares how a login request reports back: a success with the login answer and, for a login not
 * yet complete, its state; an error answered by the server; no answer at all; or an error for a
 * dialog of the given popupType.
 */
package com.netease.mpay.oversea.ui.callback;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;

/**
 * The outcome of a login request. onLoginSuccess gets the login answer (uid, token, type) and the
 * state of a login not yet complete (null when complete).
 */
public interface LoginCallback {
    void onLoginSuccess(String transitionalSessionId, ServerError error, boolean reSubmit);

    // The server answered an error.
    void onFailure(ErrorInfo info);

    // No answer: no connection, an HTTP error or an unreadable answer.
    void onError(ErrorInfo info);

    // The server answered an error to be shown in a dialog.
    void onPopup(int popupType, ErrorInfo info);
}
