/*
 * Four methods, one for each way LoginLauncher can end a flow.
 */
package com.netease.mpay.oversea;

/**
 * What a game hears from a login or account flow.
 */
public interface MpayLoginCallback {
    // The flow's screens closed without a login; user is the account when the flow changed it.
    void onDialogFinish(User user);

    /**
     * failLogin always passes 102 as errorType.
     */
    void onFailure(int errorCode, String errorMsg, int errorType);

    void onLoginSuccess(User user);

    void onUserLogout();
}
