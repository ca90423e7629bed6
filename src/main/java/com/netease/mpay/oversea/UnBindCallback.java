/*
 * Two outcomes of unbinding, each its own method on the game's side.
 */
package com.netease.mpay.oversea;

/**
 * What a game hears from unBind(): the account without the channel, or a failure.
 */
public interface UnBindCallback {
    void onUnBindSuccess(User user);

    void onFailure(int errorCode, String errorMsg);
}
