/*
 * Reuses LoginUi's layout and title bar to list each channel with its bind state. onCreateView
 * shows a loading dialog and asks the server for the stored account's bindings, and showChannels
 * fills the list from the answer. After each successful bind, the stored account is read again and
 * the list is redrawn. A failed bind posts a PageEvent.Failure, while a logout during a bind logs
 * the flow out.
 */
package com.netease.mpay.oversea.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.request.BindRequest;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;

/**
 * The bind center: each sign-in channel, bound to the signed-in account or not as the server
 * answers; choosing an unbound one binds it. The server's refusal to list them ends the flow
 * with onFailure; a token it no longer takes logs the account out.
 */
public class BindCenterPage extends LoginUi {
    /**
     * Holds the channel buttons; showChannels empties and refills it.
     */
    private LinearLayout ways;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same login layout as LoginUi, so its ways list holds the channel buttons.
        inflate(R.layout.netease_mpay_oversea__login, container);
        ways = page.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__login_ways));
        String gameId = GlobalState.getConfig().getGameId();
        LoadingDialog.getInstance().show(activity);
        // The bindings are requested for the stored login, and the answer comes back as a
        // LoginInfo.
        new BindRequest(activity, gameId, "account/bindings", new AccountLoader(activity, gameId).accounts().getLoginInfo(), null, null,
                new RequestCallback<LoginInfo>(activity, gameId, LaunchMode.BIND_USER) {
            @Override
            public void onSuccess(LoginInfo account) {
                LoadingDialog.getInstance().dismiss();
                showChannels(account);
            }

            @Override
            public void onFailure(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                LoginLauncher.failLogin(activity, loginData.getPageTag(), info);
            }

            @Override
            public void onAuthFailure(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                LoginLauncher.logout(activity, loginData.getPageTag());
            }

            @Override
            public void onAuthExpired(ErrorInfo info) {
                // An expired token takes the same path as a refused one.
                onAuthFailure(info);
            }
        }).execute();
        return page;
    }

    private void showChannels(LoginInfo account) {
        // Cleared first so a redraw after a bind does not add a second set of buttons.
        ways.removeAllViews();
        for (final AccountType type : AccountType.values()) {
            if (!type.isChannel()) {
                continue;
            }
            // BindRequest.isBound decides for each type from the listed account. A bound channel's
            // button is disabled, so only unbound channels can be tapped.
            boolean bound = BindRequest.isBound(account, type);
            Button button = new Button(activity);
            button.setText(activity.getString(bound ? R.string.netease_mpay_oversea__bind_center_bound
                    : R.string.netease_mpay_oversea__bind_center_bind, channelName(type)));
            button.setEnabled(!bound);
            button.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // type is final, so each button binds its own channel.
                    bind(type);
                }
            });
            ways.addView(button);
        }
    }

    private void bind(AccountType type) {
        final String gameId = GlobalState.getConfig().getGameId();
        LoadingDialog.getInstance().show(activity);
        // Passes the type's code; the loading dialog stays up until one of the three callbacks
        // dismisses it.
        ThirdPartyAuthUi.bind(activity, gameId, type.getCode(), new MpayBindCallback() {
            @Override
            public void onBindSuccess(User user) {
                LoadingDialog.getInstance().dismiss();
                // Marks the account as changed at runtime, then redraws from storage rather than
                // from the bind answer.
                GlobalState.getRuntime().setAccountUpdated(true);
                showChannels(new AccountLoader(activity, gameId).accounts().getLoginInfo());
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                LoadingDialog.getInstance().dismiss();
                // A bind failure is posted as a page event for this flow; it is not ended through
                // LoginLauncher as a failed listing is.
                eventHandler.post(new PageEvent.Failure(loginData.launchMode, new ErrorInfo(errorCode, errorMsg)), loginData.getPageTag());
            }

            @Override
            public void onUserLogout() {
                LoadingDialog.getInstance().dismiss();
                // A logout reported during the bind logs the flow out.
                LoginLauncher.logout(activity, loginData.getPageTag());
            }
        });
    }
}
