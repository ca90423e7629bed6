/*
 * Two methods for two outcomes, neither of them carrying any data.
 */
package com.netease.mpay.oversea;

/**
 * What a game hears from openFeedback(): the feedback page closed, or it could not open.
 */
public interface FeedbackCallback {
    void onFinish();

    void onFailure();
}
