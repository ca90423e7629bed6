/*
 * Three outcomes of a token refresh; RefreshRequest picks one from the server's answer.
 */
package com.netease.mpay.oversea;

/**
 * What a game hears from refresh(): the account with its new token, a logout when the server no
 * longer takes the account, or a failure.
 */
public interface RefreshCallback {
    void onFailure();

    void onLogout();

    void onSuccess(User user);
}
