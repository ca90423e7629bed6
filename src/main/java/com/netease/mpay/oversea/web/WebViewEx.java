/*
 * Sets up a WebView for SDK pages. register turns on JavaScript and DOM storage, appends SDK
 * details to the user agent, routes WebViewClient and WebChromeClient events to one listener and
 * installs Bridge. Bridge methods, called by page scripts, post each call to the main thread and
 * run it there only if isTrusted passes. register must run before a page is loaded, because the
 * clients and the bridge are installed only there.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * A WebView whose pages call the SDK through the JavaScript object {@link #BRIDGE_NAME}; each call
 * reaches the listener on the main thread, and only for a page whose host is on the whitelist
 * (every host when the whitelist is empty).
 */
public class WebViewEx extends WebView {
    public static final String BRIDGE_NAME = "NMOJSBridgeNative";

    private WebViewExListener listener;
    private List<String> whitelist;

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void register(Activity activity, String webParams, Config config, List<String> whitelist,
                           final WebViewExListener listener) {
        this.listener = listener;
        this.whitelist = whitelist;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The agent becomes the default one, then " mpay/" and the version, then landscape or
        // portrait and the locale in parentheses, and finally webParams after a space, but only
        // when webParams is not empty.
        settings.setUserAgentString(settings.getUserAgentString() + " mpay/" + config.version
                + " (" + (config.isLandscape ? "landscape" : "portrait") + "; " + config.locale + ")"
                + (TextUtils.isEmpty(webParams) ? "" : " " + webParams));
        // The clients call the listener passed in here, not the field, so that listener receives
        // the events of every page this view loads.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The listener's answer is returned unchanged; true keeps the WebView from loading
                // the URL itself.
                return listener.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                listener.onProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(view, title);
            }
        });
        // Page scripts reach the bridge as a global object named BRIDGE_NAME.
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * Reads the current page's URL, so it must run on the main thread, where the bridge's posted
     * calls run. The host must equal a whitelist entry exactly. A subdomain, or a URL without a
     * host such as about:blank, is refused once the whitelist has entries.
     */
    private boolean isTrusted() {
        if (whitelist == null || whitelist.isEmpty()) {
            return true;
        }
        String host = getUrl() == null ? null : Uri.parse(getUrl()).getHost();
        return host != null && whitelist.contains(host);
    }

    /** The methods a page calls; each runs on the main thread. */
    public class Bridge {
        /**
         * JavaScript interface methods are invoked off the main thread, so each call is posted to
         * the view. The trust check and the listener call both happen there, in posting order.
         */
        private void run(final Runnable call) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isTrusted()) {
                        call.run();
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeWindow() {
            run(() -> listener.closeWindow());
        }

        @JavascriptInterface
        public void alert(final String msg) {
            run(() -> listener.alert(msg));
        }

        @JavascriptInterface
        public void toast(final String msg) {
            run(() -> listener.toast(msg));
        }

        @JavascriptInterface
        public void onReady() {
            run(() -> listener.onReady());
        }

        @JavascriptInterface
        public void onError(final int errCode, final String extraStr) {
            run(() -> listener.onError(errCode, extraStr));
        }

        @JavascriptInterface
        public void onUserLogin(final String postData) {
            run(() -> listener.onUserLogin(postData));
        }

        @JavascriptInterface
        public void onVerify(final String postData) {
            run(() -> listener.onVerify(postData));
        }

        @JavascriptInterface
        public void saveToClipboard(final String text) {
            run(() -> listener.saveToClipboard(text));
        }

        @JavascriptInterface
        public void screenShot() {
            run(() -> listener.screenShot());
        }

        @JavascriptInterface
        public void saveMigrateCode(final String migrateCode) {
            run(() -> listener.saveMigrateCode(migrateCode));
        }

        @JavascriptInterface
        public void getSDKToken() {
            run(() -> listener.getSDKToken());
        }
    }
}
