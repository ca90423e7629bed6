/*
 * Builds the login page from the shared layout: a continue button for a valid stored account in
 * LOGIN mode, a guest button, and one button per channel type. In LOGIN_BIND mode it hides itself
 * and logs in the channel whose code is the step code. In AUTO_LOGIN mode it hides itself and logs
 * in the stored account, or else the kept channel. All logins share loginCallback, whose failures
 * go through failed. Subclasses reuse inflate, channelName and page.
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
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.login.RequestFactory;
import com.netease.mpay.oversea.login.request.ChannelLoginRequest;
import com.netease.mpay.oversea.login.request.GuestLoginRequest;
import com.netease.mpay.oversea.login.request.TokenLoginRequest;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.callback.LoginCallback;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The login page: the stored account (on a login), guest login and each sign-in channel. A channel
 * login (its type is the step code) and the auto login of a stored account, or of a channel whose
 * auth is kept, keep the page hidden unless the login fails.
 */
public class LoginUi extends BasePage {

    public interface LoginListener extends MpayLoginCallback {
        // The stored account that the flow logs in again by its token.
        void onAccountLoaded(LoginInfo account);
    }

    /**
     * Set by inflate, and returned from onCreateView by this class and its subclasses.
     */
    protected View page;
    /**
     * The stored login read at view creation. login sends its uid as the last uid, and loginStored
     * sends its uid and token.
     */
    private LoginInfo account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate(R.layout.netease_mpay_oversea__login, container);
        LinearLayout ways = page.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__login_ways));
        account = new AccountLoader(activity, GlobalState.getConfig().getGameId()).accounts().getLoginInfo();
        // A stored login counts only when isValid holds; for example, one marked tokenInvalid gets
        // no continue button and no auto login.
        boolean stored = account != null && account.isValid();
        if (stored && loginData.launchMode == LaunchMode.LOGIN) {
            // The label shows the display name, or the uid when there is none. TOKEN marks this as
            // the stored-account button for addWay.
            addWay(ways, activity.getString(R.string.netease_mpay_oversea__login_continue,
                    account.displayName != null ? account.displayName : account.uid), AccountType.TOKEN);
        }
        addWay(ways, activity.getString(R.string.netease_mpay_oversea__login_guest), AccountType.GUEST);
        for (AccountType type : AccountType.values()) {
            if (type.isChannel()) {
                addWay(ways, activity.getString(R.string.netease_mpay_oversea__login_channel, channelName(type)), type);
            }
        }
        // The page is hidden before the login starts, so it appears only if failed shows it again.
        if (loginData.launchMode == LaunchMode.LOGIN_BIND) {
            page.setVisibility(View.INVISIBLE);
            login(AccountType.fromCode(state.stepCode));
        } else if (loginData.launchMode == LaunchMode.AUTO_LOGIN) {
            // Used only when there is no valid stored login, which takes precedence.
            AccountType kept = ThirdPartyAuthUi.keptChannel(activity, GlobalState.getConfig().getGameId());
            // With neither a stored login nor a kept channel, the page stays visible and nothing
            // starts, leaving the choice to the user.
            if (stored || kept != null) {
                page.setVisibility(View.INVISIBLE);
            }
            if (stored) {
                loginStored();
            } else if (kept != null) {
                login(kept);
            }
        }
        return page;
    }

    // Inflates the page with its title; the back arrow goes back, as the back key does (the first
    // page closes the flow).
    protected void inflate(int layout, ViewGroup container) {
        // page must be set before any view is looked up in it, so onCreateView calls this first.
        page = InitManager.getInstance().inflate(activity, layout, container, false);
        ((TextView) page.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_title))).setText(state.text);
        page.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_back)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageNavigator.back();
            }
        });
    }

    protected static String channelName(AccountType channel) {
        // Capitalizes only the first letter of the enum name; for example, a constant ABC_DEF
        // gives "Abc_def". Locale.US keeps the lowercasing the same in any device language.
        return channel.name().charAt(0) + channel.name().substring(1).toLowerCase(Locale.US);
    }

    private void addWay(LinearLayout ways, String text, final AccountType type) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The stored-account button goes through token login; every other type goes
                // through login.
                if (type == AccountType.TOKEN) {
                    loginStored();
                } else {
                    login(type);
                }
            }
        });
        ways.addView(button);
    }

    private void login(AccountType type) {
        String gameId = GlobalState.getConfig().getGameId();
        // The stored uid, or null when none is stored, is sent with both guest and channel logins.
        String lastUid = account != null ? account.uid : null;
        LoadingDialog.getInstance().show(activity);
        if (type == AccountType.GUEST) {
            new GuestLoginRequest(activity, gameId, lastUid, loginData.launchMode, loginCallback()).execute();
        } else {
            // The result of ThirdPartyAuthUi.signIn for the type is passed into the request along
            // with the type itself.
            new ChannelLoginRequest(activity, gameId, type, ThirdPartyAuthUi.signIn(activity, gameId, type), lastUid,
                    loginData.launchMode, loginCallback()).execute();
        }
    }

    private void loginStored() {
        ((LoginListener) TransmissionData.getCallback(loginData.getPageTag())).onAccountLoaded(account);
        LoadingDialog.getInstance().show(activity);
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new StringParam("user_id", account.uid));
        params.add(new StringParam("token", account.token));
        // The uid and token are sent as user_id and token in extra params, and the login params
        // are built for TOKEN with the uid.
        new TokenLoginRequest(activity, GlobalState.getConfig().getGameId(), RequestFactory.buildLoginParams(AccountType.TOKEN,
                null, null, account.uid, true, loginData.launchMode, params), false, loginCallback()).execute();
    }

    // A login answer ends the flow (PageEvent.Success). A failure ends a channel login with
    // onFailure; elsewhere the page shows with the error.
    protected LoginCallback loginCallback() {
        return new LoginCallback() {
            @Override
            public void onLoginSuccess(String state, ServerError answer, boolean reSubmit) {
                LoadingDialog.getInstance().dismiss();
                eventHandler.post(new PageEvent.Success(loginData.launchMode, state, answer), loginData.getPageTag());
            }

            @Override
            public void onFailure(ErrorInfo info) {
                failed(info);
            }

            @Override
            public void onError(ErrorInfo info) {
                failed(info);
            }

            @Override
            public void onPopup(int popupType, ErrorInfo info) {
                // A popup request is handled as a plain failure with its error.
                failed(info);
            }
        };
    }

    private void failed(ErrorInfo info) {
        LoadingDialog.getInstance().dismiss();
        // If the activity is finishing, only the dialog is dismissed; no page is shown and no
        // event is posted.
        if (activity.isFinishing()) {
            return;
        }
        if (loginData.launchMode == LaunchMode.LOGIN_BIND) {
            // Only LOGIN_BIND counts as a channel login here; a channel tapped in another mode
            // shows the page instead.
            LoginLauncher.failLogin(activity, loginData.getPageTag(), info);
        } else {
            // Made visible again because auto login may have hidden it, and then the failure event
            // is posted.
            page.setVisibility(View.VISIBLE);
            eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
        }
    }
}
