/*
 * Everything a WebViewEx hands its owner: bridge calls from page scripts, delivered on the main
 * thread after the whitelist check, and the page-loading events of its WebViewClient and
 * WebChromeClient.
 */
package com.netease.mpay.oversea.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewExListener {
    void closeWindow();

    void alert(String msg);

    void toast(String msg);

    void onReady();

    void onError(int errCode, String extraStr);

    void onUserLogin(String postData);

    void onVerify(String postData);

    void saveToClipboard(String text);

    void screenShot();

    void saveMigrateCode(String migrateCode);

    void getSDKToken();

    void onProgress(int newProgress);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    void onReceivedTitle(WebView view, String title);

    /**
     * The result is returned to the WebView; returning false lets it load the URL normally.
     */
    boolean shouldOverrideUrlLoading(WebView view, String url);
}
