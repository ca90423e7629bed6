package com.netease.mpay.oversea.state;

public class GlobalState {
    private static final GlobalState instance = new GlobalState();
    private static final SdkConfig config = new SdkConfig();

    public boolean promptActive;
    public boolean promptChecked;
    public boolean cacheDisabled;

    public static GlobalState getInstance() {
        return instance;
    }

    public static SdkConfig getConfig() {
        return config;
    }
}
