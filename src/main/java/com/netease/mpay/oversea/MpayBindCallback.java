/*
 * Three outcomes of a bind, each its own method, so the game handles every one separately.
 */
package com.netease.mpay.oversea;

/**
 * What a game hears from bind(): the account with the new channel bound, a failure, or a logout
 * when the server no longer takes the account.
 */
public interface MpayBindCallback {
    void onBindSuccess(User user);

    void onFailure(int errorCode, String errorMsg);

    void onUserLogout();
}
