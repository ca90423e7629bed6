/*
 * One call carries both the result code and the credentials text.
 */
package com.netease.mpay.oversea;

/**
 * The answer of getThirdPartyCredentials(): code 0 with the channel's credentials, or an error code.
 */
public interface SyncApiAuthCallback {
    void onResult(int code, String credentials);
}
