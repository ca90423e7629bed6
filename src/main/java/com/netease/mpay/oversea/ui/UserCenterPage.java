/*
 * Builds the user center inside the login layout. It reads the stored login for the configured
 * game and fails the flow if there is none or it is not valid. Otherwise it lists the account's
 * name and one button per way. Each button opens a Step through pageNavigator, except the last,
 * which logs out through LogoutFlow and ends the flow, showing a Failure event on error.
 */
package com.netease.mpay.oversea.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.flow.LogoutFlow;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.securemail.SafeMailItems;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;

/**
 * The user center: the signed-in account, with its ways on: switch account (the login page), the
 * bind center, the security email, and log out. Without a valid account the flow fails with 1006.
 */
public class UserCenterPage extends LoginUi {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The login layout is reused; the name and buttons are added in code to its ways
        // container.
        inflate(R.layout.netease_mpay_oversea__login, container);
        LinearLayout ways = page.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__login_ways));
        LoginInfo account = new AccountLoader(activity, GlobalState.getConfig().getGameId()).accounts().getLoginInfo();
        if (account == null || !account.isValid()) {
            LoginLauncher.failLogin(activity, loginData.getPageTag(),
                    new ErrorInfo(1006, activity.getString(R.string.netease_mpay_oversea__user_center_login_error)));
            // The page is still returned, since onCreateView must give back a view even after the
            // flow was failed.
            return page;
        }
        TextView name = new TextView(activity);
        name.setText(activity.getString(R.string.netease_mpay_oversea__user_center_account,
                account.displayName != null ? account.displayName : account.uid));
        ways.addView(name);
        // Every step carries the same loginData, so the pages it opens belong to this flow and its
        // page tag.
        addEntry(ways, activity.getString(R.string.netease_mpay_oversea__user_center_switch),
                new Step(0, "login", null, activity.getString(R.string.netease_mpay_oversea__login_title), loginData));
        addEntry(ways, activity.getString(R.string.netease_mpay_oversea__bind_center_title),
                new Step(0, "bind_center", null, activity.getString(R.string.netease_mpay_oversea__bind_center_title), loginData));
        addEntry(ways, activity.getString(R.string.netease_mpay_oversea__safe_mail),
                new Step(SafeMailItems.codeForType("security_email"), "security_email", "", "", loginData));
        // A null step marks the logout entry.
        addEntry(ways, activity.getString(R.string.netease_mpay_oversea__user_center_logout), null);
        return page;
    }

    // An entry opens its step; the one without a step logs out.
    private void addEntry(LinearLayout ways, String text, final Step step) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (step != null) {
                    pageNavigator.open(step);
                } else {
                    logout();
                }
            }
        });
        ways.addView(button);
    }

    // Logs out at the server and here, drops the channels' auth, and ends the flow with onUserLogout.
    private void logout() {
        // Both outcomes below dismiss the loading dialog before anything else.
        LoadingDialog.getInstance().show(activity);
        new LogoutFlow().start(activity, new GlobalState.SdkCallback() {
            @Override
            public void onError(int code, String message) {
                LoadingDialog.getInstance().dismiss();
                // A Failure event with an auth-failed or auth-expired code logs the user out after
                // the dialog closes.
                eventHandler.post(new PageEvent.Failure(loginData.launchMode, new ErrorInfo(code, message)), loginData.getPageTag());
            }
        }, new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance().dismiss();
                // The channels' auth is cleared before the flow ends, so shouldAutoLogin is false
                // afterwards.
                ThirdPartyAuthUi.clearAuth(activity, GlobalState.getConfig().getGameId());
                LoginLauncher.logout(activity, loginData.getPageTag());
            }
        });
    }
}
