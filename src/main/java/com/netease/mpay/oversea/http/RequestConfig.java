/*
 * Fixed connection settings: UTF-8, connect and read timeouts of 15000, no caches, input enabled.
 */
package com.netease.mpay.oversea.http;

/**
 * Connection settings of a RequestExecutor.
 */
public class RequestConfig {
    /**
     * The class has no fields, so every caller of defaults() sees the same values from one shared
     * instance.
     */
    private static final RequestConfig DEFAULTS = new RequestConfig();

    public static RequestConfig defaults() {
        return DEFAULTS;
    }

    public String acceptCharset() {
        return "UTF-8";
    }

    public int connectTimeout() {
        return 15000;
    }

    public int readTimeout() {
        return 15000;
    }

    public boolean useCaches() {
        return false;
    }

    public boolean doInput() {
        return true;
    }
}
