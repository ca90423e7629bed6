/*
 * Exposes the SDK's public account, payment and role-sync calls to a game, each built on launchers
 * and singletons keyed by one activity and game id. The constructor initializes session storage,
 * the init manager, the global config and the widget manager. Most UI calls follow one pattern: a
 * null callback throws, a busy ApiGuard is reported through the callback, and otherwise
 * LoginLauncher starts a screen whose listener forwards events to the game. Those listeners call
 * startFlow on success, which sends an AuthRequest for the stored login, and most of them clear
 * LineGameSession on logout. Payment builds a PaymentTask and hands the returned order to
 * LoginLauncher, while syncRoleInfo skips uploads whose hash matches SyncHashCache.lastHash.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.flow.LogoutFlow;
import com.netease.mpay.oversea.api.request.AuthRequest;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.ChannelInfo;
import com.netease.mpay.oversea.storage.role.RoleData;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.cache.session.SessionManager;
import com.netease.mpay.oversea.thirdapi.LineGameSdk;
import com.netease.mpay.oversea.ui.LoginUi;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.ThirdPartyAuthUi;
import com.netease.mpay.oversea.ui.PermissionDialog;
import com.netease.mpay.oversea.widget.log.Logger;
import com.netease.mpay.oversea.widget.DialogHelper.ErrorDialog;
import com.netease.mpay.oversea.widget.DialogHelper.ErrorDialogListener;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.WidgetManager;
import com.netease.mpay.oversea.sync.RoleInfoSyncer;
import com.netease.mpay.oversea.sync.EmailUploader;
import com.netease.mpay.oversea.sync.model.RoleSyncResult;
import com.netease.mpay.oversea.payment.PaymentTask;
import com.netease.mpay.oversea.payment.api.PaymentResult;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.api.user.UserInfoFetcher;
import com.netease.mpay.oversea.api.user.RefreshRequest;
import com.netease.mpay.oversea.api.SyncHashCache;
import com.netease.mpay.oversea.api.server.page.MigrateCodeBuilder;
import com.netease.mpay.oversea.net.api.entity.ServerError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each instance keeps one activity and one game id, and every AccountLoader it creates is built
 * from those two values, so stored accounts, channels and roles are read per game.
 */
public class MpayOverseaApi {

    /**
     * Host activity for every launcher call, dialog and AccountLoader; it may be null, which only
     * some methods check before use.
     */
    private Activity activity;
    /**
     * Derived once in the constructor and null when the activity is null; only updateConfig reads
     * it.
     */
    private Context appContext;
    /**
     * Keys the stored accounts, channels and roles and is replaced by updateConfig; startFlow
     * instead takes the game id from GlobalState's config.
     */
    private String gameId;

    /**
     * Page names accepted by presentUserCenterFromViewController; any other string falls back to
     * the user center.
     */
    public static final String PAGE_USER_CENTER = "user_center";
    public static final String PAGE_RESTORE_ACCOUNT = "restore_account";
    public static final String PAGE_SWITCH_ACCOUNT = "switch";
    public static final String PAGE_BIND = "bind";
    public static final String PAGE_SECURITY_EMAIL = "security_email";

    /**
     * gameConfig is dereferenced with no check, so a null config throws NullPointerException
     * before any initialization runs.
     */
    public MpayOverseaApi(Activity activity, String appKey, GameConfig gameConfig) {
        Logger.logCall("MpayOverseaApi", "enter");
        this.activity = activity;
        this.appContext = activity != null ? activity.getApplicationContext() : null;
        this.gameId = gameConfig.gameId;

        // Session storage is set up for the game id first, then the init manager, then the global
        // config, and finally the widget manager attaches to the same activity.
        SessionManager.getInstance().init(activity, this.gameId);

        InitManager.getInstance().init(activity);

        GlobalState.getConfig().init(this.activity, appKey, gameConfig);
        WidgetManager.getInstance().attach(this.activity);

    }

    public void updateConfig(GameConfig gameConfig) {
        Logger.logCall("updateConfig", "enter");
        // A null config is ignored; otherwise the local game id changes too, so later
        // AccountLoader lookups in this instance use the new game.
        if (gameConfig != null) {
            this.gameId = gameConfig.gameId;
            GlobalState.getConfig().updateConfig(this.appContext, gameConfig);
        }
    }

    /**
     * Stored in the config returned by GlobalState.getConfig(); nothing is validated here.
     */
    public void setSkinPath(String skinPath) {
        Logger.logCall("setSkinPath", skinPath);
        GlobalState.getConfig().setSkinPath(skinPath);
    }

    /**
     * The flag set here is what showDialog in syncRoleInfo reads through isDebugMode() before
     * showing sync results.
     */
    public void enableDebugMode(boolean enabled) {
        Logger.logCall("enableDebugMode", enabled + "");
        GlobalState.getConfig().setDebugMode(enabled);
    }

    public void setLanguage(GameLanguage gameLanguage) {
        Logger.logCall("setLanguage", "enter");
        GlobalState.getConfig().setLanguage(gameLanguage);
    }

    // Login flow
    public void login(final MpayLoginCallback callback) throws Exception {

        Logger.logCall("login", "enter");
        // A null callback throws a checked Exception, because there is nowhere to report the
        // failure.
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        // While ApiGuard reports busy the call is refused through the callback with code 1000 and
        // type 102, and no second screen is started.
        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have already called login().", 102);
            return;
        }

        // LoginUi events are adapted to the game's MpayLoginCallback; only onAccountLoaded stays
        // internal and is not forwarded.
        LoginLauncher.login(activity, new TransmissionData.LoginData(LaunchMode.LOGIN, new LoginUi.LoginListener() {
            @Override
            public void onAccountLoaded(final LoginInfo entity) {
                // When the UI loads an account, extra user info for that account is fetched for
                // this game; the game callback is not told.
                new UserInfoFetcher(activity, gameId, entity).fetch();
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, int errorType) {
                callback.onFailure(errorCode, errorMsg, errorType);
            }

            @Override
            public void onLoginSuccess(User user) {
                // The auth request goes out before the game hears of success and uses whatever
                // login is stored at that moment, not the User passed in.
                startFlow(LaunchMode.LOGIN);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onUserLogout() {
                // The game is told of the logout first, then the LineGameSession singleton is
                // cleared.
                callback.onUserLogout();
                LineGameSession.getInstance().clear();
            }
        }));
    }

    // Login with specific channel.
    public void channelLogin(int accountType, final MpayLoginCallback callback) throws Exception {

        // Unlike login, no call is logged on entry; the null and busy checks match login's.
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have already called channelLogin().", 102);
            return;
        }

        // The integer is mapped to an AccountType; a code the mapping does not know yields UNKNOWN
        // and is refused with 1003 and a localized message.
        AccountType type = AccountType.fromCode(accountType);

        if (AccountType.UNKNOWN == type) {
            callback.onFailure(1003, activity.getString(R.string.netease_mpay_oversea__login_channel_not_support), 102);
            return;
        }

        // The raw integer, not the mapped type, goes to the launcher, in LOGIN_BIND mode; the
        // listener has no onAccountLoaded, so no user info fetch happens on this path.
        LoginLauncher.channelLogin(activity, accountType, new TransmissionData.LoginData(LaunchMode.LOGIN_BIND, new MpayLoginCallback() {
            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, int errorType) {
                callback.onFailure(errorCode, errorMsg, errorType);
            }

            @Override
            public void onLoginSuccess(User user) {
                startFlow(LaunchMode.LOGIN_BIND);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
                LineGameSession.getInstance().clear();
            }
        }));
    }

    // Logout
    public void logout() {
        Logger.logCall("logout", "enter");
        try {
            // The error callback is empty and the catch below is empty, so the caller is never
            // told of a failure; when LogoutFlow runs the Runnable, stored third-party auth for
            // this game and LineGameSession are cleared.
            new LogoutFlow().start(activity, new GlobalState.SdkCallback(){

                @Override
                public void onError(int code, String message) {}

            }, new Runnable() {
                @Override
                public void run() {
                    ThirdPartyAuthUi.clearAuth(activity, gameId);
                    LineGameSession.getInstance().clear();
                }
            });
        } catch (Exception ex) {}

    }

    // Auto login
    public void autoLogin(final MpayLoginCallback callback) {
        // The method declares no checked exception: the null-callback Exception and anything else
        // thrown inside is caught as Throwable and rethrown unchanged through sneakyThrow.
        try {
            Logger.logCall("autoLogin", "enter");
            if (callback == null) {
                throw new Exception("LoginCallback is null");
            }

            if (ApiGuard.isBusy()) {
                callback.onFailure(1000, "you have already called autoLogin().", 102);
                return;
            }

            // Same listener shape as login, including the user info fetch on account load, but in
            // AUTO_LOGIN mode.
            LoginLauncher.autoLogin(activity, new TransmissionData.LoginData(LaunchMode.AUTO_LOGIN, new LoginUi.LoginListener() {
                @Override
                public void onAccountLoaded(final LoginInfo entity) {
                    new UserInfoFetcher(activity, gameId, entity).fetch();
                }

                @Override
                public void onDialogFinish(User user) {
                    callback.onDialogFinish(user);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, int errorType) {
                    callback.onFailure(errorCode, errorMsg, errorType);
                }

                @Override
                public void onLoginSuccess(User user) {
                    startFlow(LaunchMode.AUTO_LOGIN);
                    callback.onLoginSuccess(user);
                }

                @Override
                public void onUserLogout() {
                    callback.onUserLogout();
                    LineGameSession.getInstance().clear();
                }
            }));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public void presentUserCenterFromViewController(String page, MpayLoginCallback callback) {
        try {
            Logger.logCall("presentUserCenterFromViewController", "enter");
            // The check is repeated by each target method; here it fails fast before the page name
            // is examined.
            if (callback == null) {
                throw new Exception("LoginCallback is null");
            }
            // A switch on a String calls page.hashCode(), so a null page throws
            // NullPointerException, rethrown by sneakyThrow; for example "bind" opens the bind
            // center and "xyz" opens the user center.
            switch (page) {
                case PAGE_USER_CENTER:
                    openUserCenter(callback);
                    break;
                case PAGE_BIND:
                    openBindCenter(callback);
                    break;
                case PAGE_SECURITY_EMAIL:
                    // presentSecurityEmail and presentRestoreAccount are private, so this switch
                    // is the only way to reach them from this class.
                    presentSecurityEmail(callback);
                    break;
                case PAGE_RESTORE_ACCOUNT:
                    presentRestoreAccount(callback);
                    break;
                case PAGE_SWITCH_ACCOUNT:
                    presentAccountSwitch(callback);
                    break;
                default:
                    openUserCenter(callback);
                    break;
            }
        } catch (Throwable t) {
            // The checked Exception declared by the target methods is caught as Throwable here and
            // rethrown without being wrapped.
            throw sneakyThrow(t);
        }
    }

    public void presentAccountSwitch(final MpayLoginCallback callback) throws Exception {
        Logger.logCall("presentAccountSwitch", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have already called presentAccountSwitch().", 102);
            return;
        }

        // No stored login is required before the switch screen opens; a success starts the
        // SWITCH_ACCOUNT auth flow.
        LoginLauncher.switchAccount(activity, new TransmissionData.LoginData(LaunchMode.SWITCH_ACCOUNT, new MpayLoginCallback() {
            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, int errorType) {
                callback.onFailure(errorCode, errorMsg, errorType);
            }

            @Override
            public void onLoginSuccess(User user) {
                startFlow(LaunchMode.SWITCH_ACCOUNT);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
                LineGameSession.getInstance().clear();
            }
        }));
    }

    public void openBindCenter(final MpayLoginCallback callback) throws Exception {
        Logger.logCall("openBindCenter", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have called openBindCenter().", 102);
            return;
        }

        // Binding requires a stored login that reports itself valid.
        LoginInfo accountEntity = new AccountLoader(activity, gameId).accounts().getLoginInfo();

        // With a valid login the bind screen opens in BIND_USER mode; otherwise an error dialog is
        // shown instead.
        if (null != accountEntity && accountEntity.isValid()) {
            LoginLauncher.openBindCenter(activity, new TransmissionData.LoginData(LaunchMode.BIND_USER, new MpayLoginCallback() {
                @Override
                public void onDialogFinish(User user) {
                    callback.onDialogFinish(user);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, int errorType) {
                    callback.onFailure(errorCode, errorMsg, errorType);
                }

                @Override
                public void onLoginSuccess(User user) {
                    startFlow(LaunchMode.BIND_USER);
                    callback.onLoginSuccess(user);
                }

                @Override
                public void onUserLogout() {
                    callback.onUserLogout();
                    LineGameSession.getInstance().clear();
                }
            }));
        } else {
            // The 1003 failure reaches the game only when the dialog closes, carrying the same
            // localized message the dialog showed.
            final ErrorInfo errorInfo = new ErrorInfo(1003, activity.getString(R.string.netease_mpay_oversea__bind_error_required_login));
            ErrorDialog.build(activity, errorInfo, new ErrorDialogListener() {
                @Override
                public void onClose() {
                    callback.onFailure(1003, errorInfo.message, 102);
                }
            }).show();
        }
    }

    public void openUserCenter(final MpayLoginCallback callback) throws Exception {
        Logger.logCall("openUserCenter", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have called openUserCenter().", 102);
            return;
        }

        // No stored login is checked before opening the user center, unlike the bind center and
        // security email pages.
        LoginLauncher.openUserCenter(activity, new TransmissionData.LoginData(LaunchMode.USER_CENTER, new MpayLoginCallback() {
            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, int errorType) {
                callback.onFailure(errorCode, errorMsg, errorType);
            }

            @Override
            public void onLoginSuccess(User user) {
                startFlow(LaunchMode.USER_CENTER);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
                LineGameSession.getInstance().clear();
            }
        }));

    }

    public void generateMigrateCode(final MpayLoginCallback callback) throws Exception {
        Logger.logCall("generateMigrateCode", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have already called generateMigrateCode().", 102);
            return;
        }

        // Two separate loaders read the channel record and the login record; both must be present
        // for a migrate code.
        ChannelInfo channelInfo = new AccountLoader(activity, this.gameId).channels().getInfo();
        LoginInfo accountEntity = new AccountLoader(activity, this.gameId).accounts().getLoginInfo();

        // A missing channel, an empty device id, or a missing or invalid login each yield 1006
        // with an empty message and type 102.
        if (channelInfo == null || TextUtils.isEmpty(channelInfo.deviceId) || accountEntity == null || !accountEntity.isValid()) {
            callback.onFailure(1006, "", 102);
            return;
        }

        // The page URL is built from the game id, device id and uid and opened in DYNAMIC_WEB
        // mode, with an empty string in the slot after the URL.
        LoginLauncher.openWebPage(activity, new TransmissionData.LoginData(LaunchMode.DYNAMIC_WEB, MigrateCodeBuilder.WebPage.buildUrl(activity, gameId, channelInfo.deviceId, accountEntity.uid), "",
                new MpayLoginCallback() {
                    // Every outcome except logout reaches the game as onDialogFinish(null); the
                    // User argument is not passed on, and failures are not reported through
                    // onFailure.
                    @Override
                    public void onDialogFinish(User user) {
                        if (callback != null) {
                            callback.onDialogFinish(null);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, int errorType) {
                        if (callback != null) {
                            callback.onDialogFinish(null);
                        }
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        // Success on this page starts the INHERIT_LOGIN auth flow before the
                        // dialog-finish report.
                        startFlow(LaunchMode.INHERIT_LOGIN);
                        if (callback != null) {
                            callback.onDialogFinish(null);
                        }
                    }

                    @Override
                    public void onUserLogout() {
                        if (null != callback) {
                            callback.onUserLogout();
                        }
                        LineGameSession.getInstance().clear();
                    }

                }));

    }

    public void migrateCodeLogin(final MpayLoginCallback callback) throws Exception {
        Logger.logCall("migrateCodeLogin", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have already called migrateCodeLogin().", 102);
            return;
        }

        // INHERIT_LOGIN mode with null in the two slots that generateMigrateCode fills with a URL
        // and an empty string; a success here is forwarded as a real login.
        LoginLauncher.migrateCodeLogin(activity, new TransmissionData.LoginData(LaunchMode.INHERIT_LOGIN, null, null,
                new MpayLoginCallback() {
                    @Override
                    public void onDialogFinish(User user) {
                        callback.onDialogFinish(user);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, int errorType) {
                        callback.onFailure(errorCode, errorMsg, errorType);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        startFlow(LaunchMode.INHERIT_LOGIN);
                        callback.onLoginSuccess(user);
                    }

                    @Override
                    public void onUserLogout() {
                        callback.onUserLogout();
                        LineGameSession.getInstance().clear();
                    }

                }));

    }

    private void presentSecurityEmail(final MpayLoginCallback callback) throws Exception {
        // The log tag is "openSecurityEmail" although the method is presentSecurityEmail.
        Logger.logCall("openSecurityEmail", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have called openSecurityEmail().", 102);
            return;
        }

        // The security email page also needs a valid stored login.
        LoginInfo accountEntity = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        if (null != accountEntity && accountEntity.isValid()) {
            LoginLauncher.openSecurityEmail(activity, new TransmissionData.LoginData(LaunchMode.SECURITY_EMAIL, new MpayLoginCallback() {

                @Override
                public void onDialogFinish(User user) {
                    callback.onDialogFinish(user);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, int errorType) {
                    callback.onFailure(errorCode, errorMsg, errorType);
                }

                @Override
                public void onLoginSuccess(User user) {
                    startFlow(LaunchMode.SECURITY_EMAIL);
                    callback.onLoginSuccess(user);
                }

                @Override
                public void onUserLogout() {
                    callback.onUserLogout();
                    LineGameSession.getInstance().clear();
                }

            }));
        } else {
            // Without one, error 1006 with a localized message is shown, and the failure reaches
            // the game when the dialog closes.
            final ErrorInfo errorInfo = new ErrorInfo(1006, activity.getString(R.string.netease_mpay_oversea__no_account));
            ErrorDialog.build(activity, errorInfo, new ErrorDialogListener() {
                @Override
                public void onClose() {
                    callback.onFailure(1006, errorInfo.message, 102);
                }
            }).show();
        }
    }

    private void presentRestoreAccount(final MpayLoginCallback callback) throws Exception {
        // No call is logged on entry here, and no stored login is required before the restore
        // screen opens.
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (ApiGuard.isBusy()) {
            callback.onFailure(1000, "you have called openRestoreAccount().", 102);
            return;
        }

        LoginLauncher.openRestoreAccount(activity, new TransmissionData.LoginData(LaunchMode.RESTORE_ACCOUNT, new MpayLoginCallback() {

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, int errorType) {
                callback.onFailure(errorCode, errorMsg, errorType);
            }

            @Override
            public void onLoginSuccess(User user) {
                startFlow(LaunchMode.RESTORE_ACCOUNT);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
                LineGameSession.getInstance().clear();
            }

        }));
    }

    public boolean reset() {
        return false;
    }

    private void startFlow(final LaunchMode launchMode) {
        // The stored login is re-read after a flow succeeds; if none is stored or it is invalid,
        // nothing is sent. For example, after openUserCenter succeeds with a valid stored uid, one
        // AuthRequest in USER_CENTER mode carries that uid, its token and its account type, with
        // false and null in the last two slots.
        LoginInfo accountEntity = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        if (accountEntity != null && accountEntity.isValid()) {
            new AuthRequest(activity, GlobalState.getConfig().getGameId(), launchMode, accountEntity.uid, accountEntity.token, accountEntity.accountType, false, null).execute();
        }
    }

    public void shouldAutoLogin(final CheckAutoLoginCallback callback) throws Exception {
        Logger.logCall("shouldAutoLogin", "enter");
        if (callback == null) {
            throw new Exception("CheckAutoLoginCallback is null");
        }

        // These two preconditions throw instead of answering through the callback.
        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        try {
            // The loading dialog is shown before LogoutFlow starts, and each outcome below (error,
            // completion, exception) dismisses it before answering.
            LoadingDialog.getInstance().show(activity);

            new LogoutFlow().start(activity, new GlobalState.SdkCallback() {

                @Override
                public void onError(int code, String message) {
                    LoadingDialog.getInstance().dismiss();
                    // Any error from the flow answers false without checking stored auth.
                    callback.shouldAutoLogin(false);
                }

            }, new Runnable() {

                @Override
                public void run() {
                    LoadingDialog.getInstance().dismiss();
                    // With permissions granted the answer comes straight from stored third-party
                    // auth; otherwise a permission dialog shows first.
                    if (GlobalState.getRuntime().hasPermissions(activity)) {
                            boolean isAutoLogin = ThirdPartyAuthUi.shouldAutoLogin(activity, gameId);
                            callback.shouldAutoLogin(isAutoLogin);
                    } else {
                        PermissionDialog.show(activity, new PermissionDialog.PermissionCallback(){
                            @Override
                            public void onResult(boolean success) {
                                // The dialog's result is ignored: the answer is computed the same
                                // way whether or not permission was granted.
                                boolean isAutoLogin = ThirdPartyAuthUi.shouldAutoLogin(activity, gameId);
                                callback.shouldAutoLogin(isAutoLogin);
                            }
                        });
                    }
                }

            });
        } catch (Exception ex) {
            LoadingDialog.getInstance().dismiss();
            callback.shouldAutoLogin(false);
        }
    }

    public void openFeedback(final FeedbackCallback callback) {
        Logger.logCall("openFeedback", "enter");
        // With no usable activity the call returns without telling the callback at all.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        LoginInfo accountEntity = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        // A null callback is allowed: without a valid login the failure is reported only when a
        // callback was given.
        if (null != accountEntity && accountEntity.isValid()) {
            LoginLauncher.openFeedback(activity, new TransmissionData.FeedbackData(callback));
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }

    }

    public void bind(int accountType, final MpayBindCallback callback) throws Exception {
        Logger.logCall("bind", "enter");
        if (callback == null) {
            throw new Exception("MpayBindCallback is null");
        }

        // Busy is reported with 1005 and no error type, and is checked before the activity, so a
        // busy call with a finishing activity still gets a callback rather than an exception.
        if (ApiGuard.isBusy()) {
            callback.onFailure(1005, "you have already called bind().");
            return;
        }

        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        // These defaults only reach the callback on the offline path, which reports 1006 with a
        // null message.
        int errorCode = 0;
        String errorMsg = null;

        if (GlobalState.getServerConfig().offlineMode) {
            errorCode = 1006;
        } else {
            // Wraps the game callback so a successful bind also starts the API_BIND auth flow and
            // a logout clears LineGameSession.
            final MpayBindCallback bindCallback = new MpayBindCallback() {

                @Override
                public void onBindSuccess(User user) {
                    startFlow(LaunchMode.API_BIND);
                    callback.onBindSuccess(user);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    callback.onFailure(errorCode, errorMsg);
                }

                @Override
                public void onUserLogout() {
                    callback.onUserLogout();
                    LineGameSession.getInstance().clear();
                }

            };
            if (GlobalState.getRuntime().hasPermissions(activity)) {
                ThirdPartyAuthUi.bind(activity, gameId, accountType, bindCallback);
            } else {
                // The bind proceeds after the permission dialog whether or not permission was
                // granted.
                PermissionDialog.show(activity, new PermissionDialog.PermissionCallback(){
                    @Override
                    public void onResult(boolean success) {
                        ThirdPartyAuthUi.bind(activity, gameId, accountType, bindCallback);
                    }
                });
            }
            // Returning here means only the offline branch reaches the failure report below.
            return;
        }

        callback.onFailure(errorCode, errorMsg);

    }

    public void unBind(int accountType, final UnBindCallback callback) throws Exception {
        Logger.logCall("unBind", "enter");
        if (callback == null) {
            throw new Exception("UnBindCallback is null");
        }

        if (ApiGuard.isBusy()) {
            // Busy is reported with code 3005 here, unlike bind's 1005.
            callback.onFailure(3005, "you have already called unbind().");
            return;
        }

        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        int errorCode = 0;
        String errorMsg = null;

        if (GlobalState.getServerConfig().offlineMode) {
            errorCode = 1006;
        } else {
            if (GlobalState.getRuntime().hasPermissions(activity)) {
                // The game callback goes to ThirdPartyAuthUi unwrapped, so an unbind starts no
                // auth flow and clears no LineGameSession state here.
                ThirdPartyAuthUi.unbind(activity, gameId, accountType, callback);
            } else {
                PermissionDialog.show(activity, new PermissionDialog.PermissionCallback(){
                    @Override
                    public void onResult(boolean success) {
                        ThirdPartyAuthUi.unbind(activity, gameId, accountType, callback);
                    }
                });
            }
            return;
        }
        // Reached only in offline mode, with 1006 and a null message.
        callback.onFailure(errorCode, errorMsg);
    }

    public void pay(PaymentRequest request, final PaymentCallback callback) throws Exception {
        Logger.logCall("pay", "enter");
        if (callback == null) {
            throw new Exception("PaymentCallback is null");
        }

        if (ApiGuard.isBusy()) {
            // Payment results are codes only: 2003 when busy, 2001 for a bad request, missing
            // order or server failure, and 2004 when the login is missing or auth fails.
            callback.onPaymentFinish(2003);
            return;
        }

        if (request == null || !request.isValid()) {
            callback.onPaymentFinish(2001);
            return;
        }

        // A valid stored login is required before any request is sent.
        LoginInfo accountInfo = new AccountLoader(activity, gameId).accounts().getLoginInfo();

        if (accountInfo == null || !accountInfo.isValid()) {
            callback.onPaymentFinish(2004);
            return;
        }

        ChannelInfo channelInfo = new AccountLoader(activity, gameId).channels().getInfo();

        // With no stored channel, an empty channel id is sent. The request's fields that the task
        // has no slot for travel in extraParams.
        JSONObject extraParams = new JSONObject().put("device_id", channelInfo != null ? channelInfo.deviceId : "")
                .put("currency", request.currency).put("server_id", request.serverId).put("role_id", request.roleId).put("role_name", request.roleName);
        // The task receives the request's order id, product id, extra text and price together with
        // the stored login and its account type code; the two null slots and the constant 1 are
        // passed as they stand.
        PaymentTask task = new PaymentTask(activity, gameId, request.orderId, accountInfo, accountInfo.accountType.getCode(),
                request.productId, null, null, request.extra, 1, request.price, extraParams, new RequestCallback<PaymentResult>(activity, gameId, LaunchMode.PAYMENT) {
            @Override
            public void onSuccess(PaymentResult result) {
                // Success needs a non-empty order id in the result; that returned id, not
                // request.orderId, is what is handed to the payment launcher.
                if (result == null || TextUtils.isEmpty(result.orderId)) {
                    callback.onPaymentFinish(2001);
                } else {
                    LoginLauncher.startPayment(gameId, result.orderId, callback);
                }
            }

            @Override
            public void onPopup(int popupType, ErrorInfo info) {
                // A popup from the server ends the payment with 2001; the popup itself is not
                // shown by this callback.
                callback.onPaymentFinish(2001);
            }

            @Override
            public void onAuthFailure(ErrorInfo info) {
                callback.onPaymentFinish(2004);
            }

            // Any login result during the request ends the payment with 2004 regardless of its
            // state or server error.
            @Override
            public void onLoginResult(String state, ServerError serverError) {
                callback.onPaymentFinish(2004);
            }

            @Override
            public void onFailure(ErrorInfo info) {
                callback.onPaymentFinish(2001);
            }

            @Override
            public void onAuthExpired(ErrorInfo info) {
                callback.onPaymentFinish(2004);
            }
        });

        // The request starts only after the task and its callback are fully built; a JSONException
        // from building extraParams above propagates out of pay before this point.
        task.execute();

    }

    public boolean getThirdPartyCredentials(int channelType, SyncApiAuthCallback callback) {
        Logger.logCall("getThirdPartyCredentials", channelType + "");

        // The boolean comes from ThirdPartyAuthUi for this game and channel; no busy or activity
        // check is made here.
        return ThirdPartyAuthUi.getCredentials(activity, gameId, channelType, callback);
    }

    public boolean isThirdPartyAuthValid(int channelType, CheckApiAuthCallback callback) {
        Logger.logCall("isThirdPartyAuthValid", channelType + "");
        return ThirdPartyAuthUi.isAuthValid(activity, gameId, channelType, callback);
    }

    public String getThirdPartyCredentialsInfo(int channelType) {
        Logger.logCall("getThirdPartyCredentialsInfo", channelType + "");

        return ThirdPartyAuthUi.getCredentialsInfo(activity, gameId, channelType);
    }

    public void enableRequestSdcardPermission(boolean enable) {
        Logger.logCall("enableRequestSdcardPermission", enable + "");
        // Stored in the global config; this class does not read it back.
        GlobalState.getConfig().setRequestSdcardPermission(enable);
    }

    public void enablePermissionRetry(boolean enable) {
        Logger.logCall("enablePermissionRetry", enable + "");
        GlobalState.getConfig().setPermissionRetry(enable);
    }

    public void syncRoleInfo(final String gameAccountId, HashMap<String, String> roleInfo) {
        Logger.logCall("syncRoleInfo", "enter");
        // Missing activity, account id or role data returns silently with no report.
        if (activity == null || TextUtils.isEmpty(gameAccountId) || roleInfo == null || roleInfo.isEmpty()) {
            return;
        }

        String roleInfoPrint = "";
        // The readable form is only for logs and the debug dialog, so a failure to build it leaves
        // an empty string and the sync continues.
        try {
            roleInfoPrint = RoleInfoKeys.getRoleInfo(roleInfo);
        } catch (Exception ex) {}
        Logger.log("Enter syncRoleInfo \n" + roleInfoPrint);

        // Read before the JSON conversion; it is null when the map has no "role_id" key.
        final String roleId = roleInfo.get("role_id");

        String jsonRoleText = null;
        try {
            // The hash is computed over this JSON text, so the same map with the same entries
            // serialized the same way gives the same hash.
            jsonRoleText = new JSONObject(roleInfo).toString();
            // Skip the upload when the role info hash matches the last synced one
            String hash = Base64Codec.base64urlEncode(Base64Codec.md5encode(jsonRoleText.getBytes()));
            if (SyncHashCache.lastHash.equals(hash)) {
                return;
            }
            // The hash is recorded before the login checks and the upload below, so an identical
            // map sent again later is skipped even if this call stops early; an empty hash is
            // stored as "NONE".
            SyncHashCache.lastHash = TextUtils.isEmpty(hash) ? "NONE" : hash;
        } catch (Exception t) {
            Logger.printException(t);
            return;
        } catch (OutOfMemoryError t) {
            Logger.printException(t);
            return;
        } catch (Throwable t) {
            return;
        }

        LoginInfo loginEntity = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        // Role data is only synced for a stored, valid login.
        if(null == loginEntity || !loginEntity.isValid()) {
            Logger.log("Enter syncRoleInfo, user has logout");
            return;
        }
        // Data for any account other than the stored one is ignored, e.g. a stored uid "a1" with
        // gameAccountId "b2" returns here.
        if (!loginEntity.uid.equals(gameAccountId)) {
            return;
        }

        // If a role is stored for this uid, its host name and nickname are updated locally from
        // the map before the upload starts.
        RoleData roleEntity = new AccountLoader(activity, gameId).roles().findRole(loginEntity.uid);
        if (null != roleEntity) {
            roleEntity.update(roleInfo.get("host_name"), roleInfo.get("nickname"));
            new AccountLoader(activity, gameId).roles().saveRole(roleEntity);
        }

        // Final copy so the anonymous callback below can read the readable form.
        final String roleInfoText = roleInfoPrint;
        new RoleInfoSyncer(activity, gameId, loginEntity, roleId, jsonRoleText, new RoleInfoSyncer.RoleInfoSyncCallback() {
            @Override
            public void onSuccess(RoleSyncResult result, String cache) {
                // On success the dialog shows the returned cache with the readable role data; a
                // null result shows nothing.
                if (null != result) {
                    showDialog(cache, roleInfoText);
                }
            }

            @Override
            public void onFailure(int errorCode, String cache, String summary) {
                // On failure the summary becomes the message and the cache the detail, the reverse
                // of the success order.
                showDialog(summary, cache);
            }

            private void showDialog(final String message, final String detail) {
                Logger.log("*****************");
                // The dialog only appears in debug mode with an activity, and only when called on
                // the main thread; the marker lines are logged in every case.
                if (GlobalState.getConfig().isDebugMode() && null != activity && Looper.myLooper() == Looper.getMainLooper()) {
                    ErrorDialog.buildConfirm(activity, message + "\n" + detail, activity.getString(R.string.netease_mpay_oversea__confirm_sure), null).show();
                }
                Logger.log("*****************");
            }
        }).execute();

    }

    public MpayFeedbackResult uploadEmail(String cache, String summary) {
        Logger.logCall("uploadEmail", "enter");
        // Delegates to EmailUploader and returns its result directly to the caller.
        return EmailUploader.upload(activity, gameId, cache, summary);
    }

    public String getLineGameAccount() {
        Logger.logCall("getLineGameAccount", "enter");
        return LineGameSession.getInstance().getAccount();
    }

    public User getCurrentUser() {
        Logger.logCall("getCurrentUser", "enter");
        User user = null;
        // Returns null unless the activity is live, a login is stored whose token is not flagged
        // invalid, and a channel with a non-null device id exists.
        if (activity != null && !activity.isFinishing()) {
            ChannelInfo channelEntity = new AccountLoader(activity, gameId).channels().getInfo();
            LoginInfo loginEntity = new AccountLoader(activity, gameId).accounts().getLoginInfo();

            if (null != loginEntity && !loginEntity.tokenInvalid && null != channelEntity && channelEntity.deviceId != null) {
                // The account type appears twice: as its integer code and as the enum itself.
                user = new User(loginEntity.uid,
                        loginEntity.displayName,
                        loginEntity.accountType.getCode(),
                        channelEntity.deviceId,
                        loginEntity.extra,
                        loginEntity.token,
                        loginEntity.accountType);
            }
        }
        return user;
    }

    public int getLastLoginType() {
        Logger.logCall("getLastLoginType", "enter");
        // Offline mode answers 0 without reading storage.
        if (GlobalState.getServerConfig().offlineMode) {
            return 0;
        }
        // Reads the stored login type; no activity check is made before building the loader.
        return new AccountLoader(activity, gameId).accounts().getLoginType().getCode();
    }

    public void refresh(final RefreshCallback callback) throws Exception {
        Logger.logCall("refresh", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        // Busy is answered with onFailure and no code.
        if (ApiGuard.isBusy()) {
            callback.onFailure();
            return;
        }

        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        LoginInfo entity = new AccountLoader(activity, gameId).accounts().getLoginInfo();

        // Refresh needs the runtime flag and a stored login; the login is not checked with
        // isValid() here.
        if (!GlobalState.getRuntime().isRefreshEnabled() || entity == null) {
            callback.onFailure();
            return;
        }

        RefreshRequest request = new RefreshRequest(activity);
        // Success starts the REFRESH auth flow before the game is told; a logout is forwarded
        // without clearing LineGameSession.
        request.refresh(new RefreshCallback() {
            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onLogout() {
                callback.onLogout();
            }

            @Override
            public void onSuccess(User user) {
                startFlow(LaunchMode.REFRESH);
                callback.onSuccess(user);
            }
        });

    }

    @Deprecated
    public void enableSaveImageData(boolean enable) {
        Logger.logCall("enableSaveImageData", enable + "");
        // Still stored in the global config while marked deprecated.
        GlobalState.getConfig().setSaveImageData(enable);
    }

    public void setSoundVolume(float volume) {
        // The new volume is stored first so that refreshVolume reads it when it updates the
        // widgets.
        GlobalState.getConfig().setSoundVolume(volume);
        WidgetManager.getInstance().refreshVolume();
    }

    public static boolean initLineGame(Activity activity) {
        Logger.logCall("initLineGame", "enter");
        // Static, so it can run before any MpayOverseaApi instance exists.
        return LineGameSdk.initLineGame(activity);
    }

    // Rethrows any throwable, checked ones included, from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t) to end a
        // method.
        throw (T) thrown;
    }
}
