package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import java.nio.charset.StandardCharsets;

import signin.ThirdPartySignIn;

/**
 * Signs the device's user in to a third-party channel through its provider, and keeps per game
 * the auth each channel's sign-in gave.
 */
public class ThirdPartyAuthUi {

    public static ThirdPartySignIn.Credential signIn(Activity activity, String gameId, AccountType channel) {
        String user = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        ThirdPartySignIn.Credential credential = ThirdPartySignIn.signIn(channel.getCode(), user);
        new AuthStore(activity, gameId).save(channel, credential);
        return credential;
    }

    public static void clearAuth(Activity activity, String gameId) {
        new AuthStore(activity, gameId).clear();
    }

    // A stored valid account logs in again without a page; a channel's account needs that
    // channel's auth still kept.
    public static boolean shouldAutoLogin(Activity activity, String gameId) {
        LoginInfo account = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        return account != null && account.isValid()
                && (!account.accountType.isChannel() || new AuthStore(activity, gameId).find(account.accountType) != null);
    }

    /**
     * The auth of each channel, encrypted in the game's preferences as "identity token".
     */
    static class AuthStore extends PrefStoreBase {

        AuthStore(Context context, String gameId) {
            super(context, gameId);
        }

        // Null when the channel has no auth kept.
        ThirdPartySignIn.Credential find(AccountType channel) {
            byte[] clear = decrypt(secretKey, Base64Codec.decode(prefs.getString("auth_" + channel.getCode(), null)));
            if (clear == null) {
                return null;
            }
            String[] auth = new String(clear, StandardCharsets.UTF_8).split(" ");
            return new ThirdPartySignIn.Credential(auth[0], auth[1]);
        }

        void save(AccountType channel, ThirdPartySignIn.Credential credential) {
            byte[] clear = (credential.identity + " " + credential.token).getBytes(StandardCharsets.UTF_8);
            prefs.edit().putString("auth_" + channel.getCode(), Base64Codec.encode(encrypt(secretKey, clear))).apply();
        }

        void clear() {
            SharedPreferences.Editor editor = prefs.edit();
            for (AccountType type : AccountType.values()) {
                editor.remove("auth_" + type.getCode());
            }
            editor.apply();
        }
    }
}
