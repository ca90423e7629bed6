/*
 * Hands the game one flag through a single method, shouldAutoLogin.
 */
package com.netease.mpay.oversea;

public interface CheckAutoLoginCallback {
    void shouldAutoLogin(boolean autoLogin);
}
