/*
 * Keeps the SDK's process-wide state: one GlobalState instance with three public flags, plus one
 * SdkConfig, ServerConfig and RuntimeState, all made when the class loads. Each getter returns the
 * same object every time, so state set by one caller is seen by all others.
 */
package com.netease.mpay.oversea.state;

public class GlobalState {
    private static final GlobalState instance = new GlobalState();
    private static final SdkConfig config = new SdkConfig();
    private static final ServerConfig serverConfig = new ServerConfig();
    private static final RuntimeState runtime = new RuntimeState();

    public boolean promptActive;
    public boolean promptChecked;
    public boolean cacheDisabled;

    // Hears of a failed SDK flow: its error code and message.
    public interface SdkCallback {
        void onError(int code, String message);
    }

    public static GlobalState getInstance() {
        return instance;
    }

    public static SdkConfig getConfig() {
        return config;
    }

    public static ServerConfig getServerConfig() {
        return serverConfig;
    }

    public static RuntimeState getRuntime() {
        return runtime;
    }
}
