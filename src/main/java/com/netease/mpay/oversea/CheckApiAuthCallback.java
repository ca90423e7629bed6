/*
 * Carries a single yes-or-no answer back to the game.
 */
package com.netease.mpay.oversea;

/**
 * The answer of isThirdPartyAuthValid(): whether the channel's stored sign-in is still valid.
 */
public interface CheckApiAuthCallback {
    void onResult(boolean valid);
}
