/*
 * Shows a server page in PaymentWebPage's web view and routes the page's callbacks to
 * LoginLauncher under pageTag. finishPayment only finishes the activity. The activity hands the
 * page its life cycle, so the page's onDestroy then closes the flow through onClosed.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.core.util.ClipboardUtils;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.payment.PaymentWebPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web page of the game's server for the signed-in account (its migrate code), in the payment
 * page's web view. The page may log an account in (onUserLogin, the server's login answer); an
 * error of the page ends the flow with onFailure, closing it with onDialogFinish.
 */
public class AccountWebPage extends PaymentWebPage {
    /**
     * The tag of the flow that LoginLauncher completes, fails or closes.
     */
    protected final String pageTag;
    private final String url;

    public AccountWebPage(Activity activity, String url, String pageTag) {
        super(activity);
        this.url = url;
        this.pageTag = pageTag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initViews();
        initWebView();
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected void finishPayment() {
        activity.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the parent's teardown; subclasses may override onClosed to change what
        // closing does.
        onClosed();
    }

    protected void onClosed() {
        LoginLauncher.closeFlow(activity, pageTag);
    }

    @Override
    public void raiseError(ErrorInfo error) {
        LoginLauncher.failLogin(activity, pageTag, error);
    }

    @Override
    public void onUserLogin(String postData) {
        try {
            // postData is parsed into a ServerError and passed to completeLogin.
            LoginLauncher.completeLogin(activity, pageTag, ServerError.from(new JSONObject(postData)));
        } catch (JSONException e) {
            // Text that is not JSON does not complete the login; it goes to onError with code 0
            // and no message.
            onError(0, null);
        }
    }

    // The user keeps the code in the clipboard, to enter it on another device.
    @Override
    public void saveMigrateCode(String migrateCode) {
        // The code is copied first, then a toast that includes it confirms the copy.
        ClipboardUtils.copy(activity, migrateCode);
        toast(activity.getString(R.string.netease_mpay_oversea__migrate_code_saved, migrateCode));
    }
}
