/*
 * Gets a credential from the ThirdPartySignIn provider for a channel and keeps it per game in
 * AuthStore, encrypted in preferences. bind and unbind send the stored account and channel to the
 * server with BindRequest, update AuthStore only on success, and answer through the caller's
 * callback. The remaining methods only read or clear AuthStore: they return a kept credential as
 * JSON, check it with the provider, or find the first channel with one, which decides auto login.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.request.BindRequest;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import signin.ThirdPartySignIn;

/**
 * Signs the device's user in to a third-party channel through its provider, and keeps per game
 * the auth each channel's sign-in gave; binds and unbinds the signed-in account's channels.
 */
public class ThirdPartyAuthUi {

    /**
     * The credential is kept as soon as the provider gives it, with no server request. From then
     * on keptChannel and shouldAutoLogin see this channel.
     */
    public static ThirdPartySignIn.Credential signIn(Activity activity, String gameId, AccountType channel) {
        ThirdPartySignIn.Credential credential = providerSignIn(activity, channel);
        new AuthStore(activity, gameId).save(channel, credential);
        return credential;
    }

    private static ThirdPartySignIn.Credential providerSignIn(Activity activity, AccountType channel) {
        // The user handed to the provider is the device's ANDROID_ID, so every channel's sign-in
        // on this device names the same user.
        String user = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return ThirdPartySignIn.signIn(channel.getCode(), user);
    }

    /**
     * Signs in to the channel and binds that identity to the signed-in account; its auth is kept
     * once bound. An unknown channel fails with 1003, no account with 1006; a token the server
     * no longer takes logs the account out.
     */
    public static void bind(final Activity activity, final String gameId, int accountType, final MpayBindCallback callback) {
        final AccountType channel = AccountType.fromCode(accountType);
        final LoginInfo account = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        // The channel check decides the code first. Example: a type that is no channel, with no
        // account signed in, fails with 1003, not 1006.
        if (!channel.isChannel() || account == null || !account.isValid()) {
            callback.onFailure(channel.isChannel() ? 1006 : 1003, null);
            return;
        }
        // The credential is fetched before the request, which sends it and, on success, keeps the
        // same one.
        final ThirdPartySignIn.Credential credential = providerSignIn(activity, channel);
        new BindRequest(activity, gameId, "account/bind", account, channel, credential,
                new RequestCallback<LoginInfo>(activity, gameId, LaunchMode.API_BIND) {
            @Override
            public void onSuccess(LoginInfo result) {
                // Here the auth is kept only after the server accepted the bind, unlike signIn.
                new AuthStore(activity, gameId).save(channel, credential);
                callback.onBindSuccess(LoginLauncher.toUser(new AccountLoader(activity, gameId), result));
            }

            @Override
            public void onFailure(ErrorInfo info) {
                callback.onFailure(info.code, info.message);
            }

            @Override
            public void onAuthFailure(ErrorInfo info) {
                // A token the server refused drops the local login and ends with onUserLogout, not
                // onFailure; an expired token takes the same path.
                new AccountLoader(activity, gameId).accounts().logout();
                callback.onUserLogout();
            }

            @Override
            public void onAuthExpired(ErrorInfo info) {
                onAuthFailure(info);
            }
        }).execute();
    }

    // Unbinds the channel from the signed-in account and drops its auth; failures as for bind.
    public static void unbind(final Activity activity, final String gameId, int accountType, final UnBindCallback callback) {
        final AccountType channel = AccountType.fromCode(accountType);
        LoginInfo account = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        if (!channel.isChannel() || account == null || !account.isValid()) {
            callback.onFailure(channel.isChannel() ? 1006 : 1003, null);
            return;
        }
        // Unlike bind, there is no provider sign-in: the request carries null in place of a
        // credential.
        new BindRequest(activity, gameId, "account/unbind", account, channel, null,
                new RequestCallback<LoginInfo>(activity, gameId, LaunchMode.API_BIND) {
            @Override
            public void onSuccess(LoginInfo result) {
                // The kept auth is dropped only once the server confirmed the unbind.
                new AuthStore(activity, gameId).remove(channel);
                callback.onUnBindSuccess(LoginLauncher.toUser(new AccountLoader(activity, gameId), result));
            }

            @Override
            public void onFailure(ErrorInfo info) {
                callback.onFailure(info.code, info.message);
            }
        }).execute();
    }

    // The channel's kept auth as JSON (channel, identity, token), or null when none is kept.
    public static String getCredentialsInfo(Activity activity, String gameId, int channelType) {
        ThirdPartySignIn.Credential credential = new AuthStore(activity, gameId).find(AccountType.fromCode(channelType));
        try {
            // Example: channel 5 with identity "u1" and token "t9" gives a JSON object with
            // channel 5, identity "u1" and token "t9".
            return credential == null ? null : new JSONObject().put("channel", channelType)
                    .put("identity", credential.identity).put("token", credential.token).toString();
        } catch (JSONException e) {
            // put declares JSONException, and a failure reads as if no auth were kept.
            return null;
        }
    }

    // Answers code 0 with the channel's kept auth, or 1006 when none is kept; returns whether there is one.
    public static boolean getCredentials(Activity activity, String gameId, int channelType, SyncApiAuthCallback callback) {
        String credentials = getCredentialsInfo(activity, gameId, channelType);
        // Example: kept auth gives onResult(0, json) and true; none gives onResult(1006, null) and
        // false.
        callback.onResult(credentials != null ? 0 : 1006, credentials);
        return credentials != null;
    }

    // Whether the channel's kept auth is one its provider still takes.
    public static boolean isAuthValid(Activity activity, String gameId, int channelType, CheckApiAuthCallback callback) {
        ThirdPartySignIn.Credential credential = new AuthStore(activity, gameId).find(AccountType.fromCode(channelType));
        // The provider is asked only when auth is kept; without auth the answer is false with no
        // call.
        boolean valid = credential != null && ThirdPartySignIn.verify(channelType, credential.identity, credential.token);
        callback.onResult(valid);
        return valid;
    }

    public static void clearAuth(Activity activity, String gameId) {
        new AuthStore(activity, gameId).clear();
    }

    // The game may log in again without a page while a channel's auth is kept (a logout clears it).
    public static boolean shouldAutoLogin(Activity activity, String gameId) {
        return keptChannel(activity, gameId) != null;
    }

    // The first channel whose auth is kept, or null.
    public static AccountType keptChannel(Activity activity, String gameId) {
        AuthStore store = new AuthStore(activity, gameId);
        // The order of AccountType.values() decides which channel wins when several have auth
        // kept.
        for (AccountType type : AccountType.values()) {
            if (type.isChannel() && store.find(type) != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * The auth of each channel, encrypted in the game's preferences as "identity token".
     */
    static class AuthStore extends PrefStoreBase {

        /**
         * Each game's store is the one PrefStoreBase opens for gameId, so auth kept for one game
         * is not seen by another.
         */
        AuthStore(Context context, String gameId) {
            super(context, gameId);
        }

        // Null when the channel has no auth kept.
        ThirdPartySignIn.Credential find(AccountType channel) {
            // The key is "auth_" plus the channel's code, the same key save, remove and clear use.
            byte[] clear = decrypt(secretKey, Base64Codec.decode(prefs.getString("auth_" + channel.getCode(), null)));
            if (clear == null) {
                return null;
            }
            // save joins identity and token with one space, and this splits them back: "u1 t9"
            // gives identity u1 and token t9.
            String[] auth = new String(clear, StandardCharsets.UTF_8).split(" ");
            return new ThirdPartySignIn.Credential(auth[0], auth[1]);
        }

        void save(AccountType channel, ThirdPartySignIn.Credential credential) {
            // Example: identity "u1" and token "t9" become the UTF-8 bytes of "u1 t9", which are
            // encrypted with the inherited secretKey, then Base64-encoded.
            byte[] clear = (credential.identity + " " + credential.token).getBytes(StandardCharsets.UTF_8);
            // apply updates the in-memory preferences at once and writes to disk later, so a find
            // right after sees the new auth.
            prefs.edit().putString("auth_" + channel.getCode(), Base64Codec.encode(encrypt(secretKey, clear))).apply();
        }

        void remove(AccountType channel) {
            prefs.edit().remove("auth_" + channel.getCode()).apply();
        }

        void clear() {
            // One editor removes every channel's key, so all removals land in a single apply.
            SharedPreferences.Editor editor = prefs.edit();
            for (AccountType type : AccountType.values()) {
                editor.remove("auth_" + type.getCode());
            }
            editor.apply();
        }
    }
}
