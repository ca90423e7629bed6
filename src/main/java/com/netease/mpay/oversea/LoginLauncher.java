/*
 * Every public entry point funnels into start, which marks the API busy, clears the runtime's
 * account-updated flag and launches SdkActivity with the flow's data. SdkActivity then asks
 * firstStep which page to show first. A flow ends through completeLogin, failLogin, logout or
 * closeFlow, each of which fetches the flow's callback from TransmissionData by its page tag.
 * closeFlow reads the account-updated flag that start cleared, so start has to run before any page
 * of the flow changes the account.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.securemail.SafeMailItems;
import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.ChannelInfo;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.SdkActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.ActivityHolder;

import java.util.HashMap;

/**
 * Starts the SDK's flows in its activity and ends them. A flow's first page is chosen by its
 * launch mode in firstStep.
 */
public class LoginLauncher {
    // The account type of each channel login, by page tag.
    private static final HashMap<String, Integer> channelTypes = new HashMap<>();

    public static void login(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void channelLogin(Activity activity, int accountType, LoginData data) {
        // Recorded before the activity starts, so firstStep's LOGIN_BIND case can find the type
        // under the same page tag.
        channelTypes.put(data.getPageTag(), accountType);
        start(activity, data);
    }

    public static void autoLogin(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void switchAccount(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void migrateCodeLogin(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void openSecurityEmail(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void openRestoreAccount(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void openUserCenter(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void openBindCenter(Activity activity, LoginData data) {
        start(activity, data);
    }

    // The web page at data's url (the account's migrate code).
    public static void openWebPage(Activity activity, LoginData data) {
        start(activity, data);
    }

    public static void openFeedback(Activity activity, TransmissionData.FeedbackData data) {
        start(activity, data);
    }

    // Opens the order's page of the game's server; the activity is the one the payment started from.
    public static void startPayment(String gameId, String orderId, PaymentCallback callback) {
        String url = GlobalState.getConfig().getServerUrl() + "/page/pay?game_id=" + Uri.encode(gameId) + "&order_id=" + Uri.encode(orderId);
        start(ActivityHolder.getInstance().getActivity(), new TransmissionData.PaymentWebData(url, callback));
    }

    static void start(Activity activity, TransmissionData data) {
        // Busy is set before the activity is started, so the flag is already on when the SDK's
        // screen first runs.
        ApiGuard.setBusy(true);
        // Cleared at every launch so that closeFlow later sees true only when this flow changed
        // the account.
        GlobalState.getRuntime().setAccountUpdated(false);
        Bundle bundle = new Bundle();
        // The data goes as a Parcelable inside a Bundle that is itself the intent's "data" extra,
        // so the reading side has to unwrap both levels under that key.
        bundle.putParcelable("data", data);
        Intent intent = new Intent(activity, SdkActivity.class);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }

    /**
     * Maps the flow's launch mode to its first page; modes with no page here, such as PAYMENT or
     * REFRESH, throw IllegalArgumentException.
     */
    public static Step firstStep(Activity activity, LoginData data) {
        switch (data.launchMode) {
            // The three login modes share one login page of type 0.
            case LOGIN:
            case AUTO_LOGIN:
            case SWITCH_ACCOUNT:
                return new Step(0, "login", null, activity.getString(R.string.netease_mpay_oversea__login_title), data);
            case LOGIN_BIND:
                // The type comes from what channelLogin stored under this flow's page tag.
                return new Step(channelTypes.get(data.getPageTag()), "login", null, activity.getString(R.string.netease_mpay_oversea__login_title), data);
            case INHERIT_LOGIN:
                return new Step(0, "migrate_code", null, activity.getString(R.string.netease_mpay_oversea__migrate_code_title), data);
            case SECURITY_EMAIL:
                // The security mail page gets its code from SafeMailItems and empty texts.
                return new Step(SafeMailItems.codeForType("security_email"), "security_email", "", "", data);
            case RESTORE_ACCOUNT:
                // The restore page's step is built entirely by SafeMailItems.
                return SafeMailItems.createRetrieveStep(activity, data, null);
            case USER_CENTER:
                return new Step(0, "user_center", null, activity.getString(R.string.netease_mpay_oversea__user_center_title), data);
            case BIND_USER:
                return new Step(0, "bind_center", null, activity.getString(R.string.netease_mpay_oversea__bind_center_title), data);
            default:
                throw new IllegalArgumentException("no page for " + data.launchMode);
        }
    }

    /**
     * Ends a flow that logged an account in (the server's login answer): the account is stored
     * (another account with the name and safe mail that the answer gives),
     * the flow's callback hears of it and the SDK's activity closes.
     */
    public static void completeLogin(Activity activity, String pageTag, ServerError answer) {
        AccountLoader loader = new AccountLoader(activity, GlobalState.getConfig().getGameId());
        // The one stored account of this game, compared below with the server's answer.
        LoginInfo account = loader.accounts().getLoginInfo();
        // The stored account logging in again keeps what is known of it (its name, its safe mail).
        if (account == null || !answer.uid.equals(account.uid)) {
            account = new LoginInfo.Builder(answer.uid, answer.token, null, answer.uid, answer.accountType,
                    answer.displayName, null, true).safeMail(answer.safeMail).build();
        }
        // Set on both branches, so a re-login of the same uid keeps its stored name and safe mail
        // but always takes the server's new token and marks it valid again.
        account.token = answer.token;
        account.tokenInvalid = false;
        // Saved before the callback runs, so storage already holds the new account when the game
        // hears onLoginSuccess.
        loader.accounts().saveLoginInfo(account);
        MpayLoginCallback callback = (MpayLoginCallback) TransmissionData.takeCallback(pageTag);
        // The activity is told to finish before the game's callback runs.
        activity.finish();
        if (callback != null) {
            // The User is built from the account just saved, with the device id of the stored
            // channel info.
            callback.onLoginSuccess(toUser(loader, account));
        }
    }

    // A login without a page failed: the flow's callback hears the error and the SDK's activity
    // closes.
    public static void failLogin(Activity activity, String pageTag, ErrorInfo info) {
        MpayLoginCallback callback = (MpayLoginCallback) TransmissionData.takeCallback(pageTag);
        activity.finish();
        if (callback != null) {
            // Failures ending here always report error type 102.
            callback.onFailure(info.code, info.message, 102);
        }
    }

    // The server no longer takes the account's token: the stored login is logged out, the flow's
    // callback hears of it and the SDK's activity closes.
    public static void logout(Activity activity, String pageTag) {
        // The stored login is logged out before onUserLogout, so the game reacts with no account
        // stored.
        new AccountLoader(activity, GlobalState.getConfig().getGameId()).accounts().logout();
        MpayLoginCallback callback = (MpayLoginCallback) TransmissionData.takeCallback(pageTag);
        activity.finish();
        if (callback != null) {
            callback.onUserLogout();
        }
    }

    /**
     * The flow's activity closed. A flow that logged nothing in reports onDialogFinish, with the
     * current account when the flow changed it.
     */
    public static void closeFlow(Activity activity, String pageTag) {
        MpayLoginCallback callback = (MpayLoginCallback) TransmissionData.takeCallback(pageTag);
        // A tag with no callback ends here without reading storage.
        if (callback == null) {
            return;
        }
        User user = null;
        // Storage is read only when the flow changed the account; otherwise user stays null, and
        // it is also null when no account is stored any more.
        if (GlobalState.getRuntime().isAccountUpdated()) {
            AccountLoader loader = new AccountLoader(activity, GlobalState.getConfig().getGameId());
            LoginInfo account = loader.accounts().getLoginInfo();
            user = account != null ? toUser(loader, account) : null;
        }
        callback.onDialogFinish(user);
    }

    /**
     * loginType is the account type's numeric code and userData is the account's extra; deviceId
     * is null when no channel info is stored.
     */
    public static User toUser(AccountLoader loader, LoginInfo account) {
        ChannelInfo channel = loader.channels().getInfo();
        return new User(account.uid, account.displayName, account.accountType.getCode(),
                channel != null ? channel.deviceId : null, account.extra, account.token, account.accountType);
    }
}
