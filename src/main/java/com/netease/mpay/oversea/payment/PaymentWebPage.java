/*
 * Shows a payment web page in a WebView inside the hosting activity and reports back to the
 * caller's PaymentCallback when the page is left. onCreate reads a PaymentWebData parcel from the
 * intent's "data" bundle and finishes at once if it is missing or has no url. Otherwise it builds
 * the title bar and progress bar, then registers the WebViewEx with this page as its listener and
 * loads the url. The page talks back through the listener methods: close requests, back navigation
 * past the first page and the title-bar back button all end in finishPayment. getSDKToken and
 * saveToClipboard answer the page by running JavaScript in the same WebView, so both rely on
 * initWebView having run.
 */
package com.netease.mpay.oversea.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.core.util.ClipboardUtils;
import com.netease.mpay.oversea.exception.ErrorException;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.ui.ActivityPage;
import com.netease.mpay.oversea.ui.OrientationHelper;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.DialogHelper;
import com.netease.mpay.oversea.widget.TouchHelper;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.List;

public class PaymentWebPage extends ActivityPage implements WebViewExListener {

    protected LoginInfo loginInfo;
    protected TransmissionData.PaymentWebData webData;
    protected WebViewEx webView;
    protected ProgressBar progressBar;
    protected OrientationHelper orientationHelper;
    private TextView titleView;

    public PaymentWebPage(Activity activity) {
        super(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView history and ends payment only from the first page;
        // returning true always consumes the key.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishPayment();
        }
        return true;
    }

    /**
     * Shared exit path; webData is null here when onCreate could not read the intent, so the
     * callback is skipped and only the activity finishes.
     */
    protected void finishPayment() {
        if (webData != null) {
            PaymentCallback callback = webData.getCallback();
            if (callback != null) {
                callback.onPaymentFinish(2003);
            }
        }
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // Any failure while reading the bundle, such as a missing extra or a wrong type, is logged
        // and leaves webData null, which the check below turns into an immediate finish.
        try {
            Bundle extra = intent.getBundleExtra("data");
            webData = extra.getParcelable("data");
        } catch (Exception e) {
            Logger.printException(e);
        }

        if (webData == null || TextUtils.isEmpty(webData.url)) {
            finishPayment();
            return;
        }

        // Order matters: initViews sets the content view that initWebView looks up its WebView in.
        initViews();
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // orientationHelper is only created for landscape layouts, hence the null check.
        if (orientationHelper != null) {
            orientationHelper.release();
        }
    }

    @Override
    public void closeWindow() {
        finishPayment();
    }

    @Override
    public final void alert(String msg) {
        DialogHelper.ErrorDialog.buildConfirm(activity, msg, activity.getString(R.string.netease_mpay_oversea__confirm_sure), null).show();
    }

    @Override
    public final void toast(String msg) {
        DialogHelper.ErrorDialog.toast(activity, msg).show();
    }

    @Override
    public final void onReady() {
        Logger.log("enter");
    }

    @Override
    public void onError(int errCode, String extraStr) {

        Logger.log("onError:\ncode:" + errCode + "\nextraStr:" + extraStr);

        String msg = null;
        // An empty or null extraStr falls back to the generic localized login error text.
        if (TextUtils.isEmpty(extraStr)) {
            msg = activity.getString(R.string.netease_mpay_oversea__user_center_login_error);
        } else {
            msg = extraStr;
        }

        ErrorInfo error = new ErrorInfo(errCode, msg);
        try {
            raiseError(error);
        } catch (ApiException e) {
            finishPayment();
        }
    }

    /**
     * Never returns normally; it always throws with the given error wrapped.
     */
    public void raiseError(ErrorInfo error) throws ErrorException {
        throw new ErrorException(error);
    }

    @Override
    public void onUserLogin(String postData) {
    }

    @Override
    public void onVerify(String postData) {
    }

    @Override
    public void saveToClipboard(String text) {
        boolean status = ClipboardUtils.copy(activity, text);
        // The copy result is handed to the page's JS bridge as a literal true or false.
        webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + status + ");");
    }

    @Override
    public void screenShot() {
        // ignore
    }

    @Override
    public void onProgress(int newProgress) {
        Logger.log("onProgress " + newProgress);

        if (progressBar == null) {
            return;
        }

        // Progress of 80 or more hides the bar before the load completes; below that the bar is
        // shown again if hidden, so 30 shows it at 30 and a later 85 hides it.
        if (newProgress >= 80) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE)
                progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Logger.log("onReceivedTitle:" + title);
        // titleView is created in initViews; the page title passes through TouchHelper.formatText
        // before display.
        titleView.setText(TouchHelper.formatText(title));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // Returns true only when the url starts with one of the server-configured external
        // prefixes and a viewing activity starts, so the system opens it instead of the WebView;
        // empty urls, no match or a failed start return false and the WebView loads the url
        // itself.
        List<String> prefixes = GlobalState.getServerConfig().getExternalUrlPrefixes();
        boolean isOutside = false;
        for (String prefix : prefixes) {
            if (url.startsWith(prefix)) {
                isOutside = true;
                Logger.log("jump to " + prefix);
                break;
            }
        }

        if (isOutside) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    protected void onBackClicked() {
        finishPayment();
    }

    protected void initViews() {

        // Loaded here so getSDKToken can later pass its token to the page; getSDKToken also copes
        // with a null result.
        loginInfo = new AccountLoader(activity, GlobalState.getConfig().getGameId()).accounts().getLoginInfo();
        activity.setContentView(R.layout.netease_mpay_oversea__web_content_view);
        progressBar = activity.findViewById(R.id.netease_mpay_oversea__loading);

        titleView = activity.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        ImageView imageView = activity.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        imageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackClicked();
            }
        });

        // The title starts blank until onReceivedTitle fills it from the page.
        titleView.setText("");
    }

    public void initWebView() {
        webView = activity.findViewById(R.id.netease_mpay_oversea__webview);

        boolean isLandMode = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);

        // This page is passed as the listener, so the callbacks above come from this WebView; web
        // params, locale and whitelist come from init data and server config.
        webView.register(
                activity,
                InitManager.getInstance().getInitData().webParams,
                new Config(isLandMode, "a2.13.1", GlobalState.getConfig().getLocale()),
                GlobalState.getServerConfig().getWebWhitelist(),
                this);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Loaded only after register, so the listener and config are in place before the page
        // starts.
        webView.loadUrl(getUrl());

        // In landscape builds the WebView takes focus again whenever the device turns back to
        // landscape.
        if (activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            orientationHelper = OrientationHelper.create(activity, new OrientationHelper.Listener() {
                @Override
                public void onChanged(boolean isLandscape) {
                    if (isLandscape && webView != null) {
                        webView.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Subclasses can supply another start url; the default was already checked non-empty in
     * onCreate.
     */
    protected String getUrl() {
        return webData.url;
    }

    @Override
    public void saveMigrateCode(String migrateCode) {
        // do nothing
    }

    @Override
    public void getSDKToken() {
        // Missing login info or an empty token still answers the page, with an empty string.
        String sdkToken = "";
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.token)) {
            sdkToken = loginInfo.token;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("javascript:NMOJSBridge.Common.setSdkToken(\"");
        sb.append(sdkToken);
        sb.append("\");");
        Logger.log("getSDKToken");
        webView.loadUrl(sb.toString());
    }
}
