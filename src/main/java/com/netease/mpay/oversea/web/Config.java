/*
 * Display facts that WebViewEx.register writes into the page's user agent: orientation, SDK
 * version and locale.
 */
package com.netease.mpay.oversea.web;

public class Config {
    public final boolean isLandscape;
    public final String version;
    public final String locale;

    public Config(boolean isLandscape, String version, String locale) {
        this.isLandscape = isLandscape;
        this.version = version;
        this.locale = locale;
    }
}
