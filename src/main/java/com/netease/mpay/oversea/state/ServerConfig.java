package com.netease.mpay.oversea.state;

/**
 * The settings the SDK's server sends.
 */
public class ServerConfig {
    // Whether a retrieved account is bound to this device (0: not).
    private int bindState;

    public int getBindState() {
        return bindState;
    }
}
