/*
 * Shows a game's side of the SDK. onCreate builds MpayOverseaApi from the intent's server address
 * and starts a login, and only a successful login leads on to play, which syncs a role and pays
 * for one order. Every callback only prints what it received through print, so the output traces
 * the flow step by step. The api field is public so that a driver can read the current user after
 * the SDK's screens close.
 */
package com.netease.mpay.oversea.example;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.PaymentRequest;
import com.netease.mpay.oversea.User;

import java.util.HashMap;

/**
 * A game's activity that embeds the SDK: it builds MpayOverseaApi with a GameConfig pointing at
 * the SDK's server (the intent's "server_url"), logs in, then syncs its role and pays, printing
 * what each callback receives.
 */
public class ExampleGameActivity extends Activity {
    public MpayOverseaApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server address comes only from the intent extra "server_url"; getStringExtra gives
        // null when the intent has no such extra.
        api = new MpayOverseaApi(this, "example-app-key", new GameConfig("example-game", getIntent().getStringExtra("server_url")));
        try {
            api.login(new MpayLoginCallback() {
                @Override
                public void onDialogFinish(User user) {
                    // user is null when the flow closed without changing the account, hence the
                    // check before reading uid.
                    print("login: onDialogFinish " + (user == null ? null : user.uid));
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, int errorType) {
                    print("login: onFailure " + errorCode + " " + errorMsg);
                }

                @Override
                public void onLoginSuccess(User user) {
                    print("login: onLoginSuccess uid=" + user.uid + " type=" + user.accountType + " token=" + user.token);
                    // play runs only from onLoginSuccess, so syncRoleInfo and pay always get a
                    // signed-in uid.
                    play(user);
                }

                @Override
                public void onUserLogout() {
                    print("login: onUserLogout");
                }
            });
        } catch (Exception e) {
            // A checked failure of login is rethrown unchecked, so onCreate itself fails rather
            // than going on with no login started.
            throw new IllegalStateException(e);
        }
    }

    private void play(User user) {
        HashMap<String, String> role = new HashMap<>();
        role.put("role_id", "hero-1");
        role.put("nickname", "Hero");
        role.put("host_name", "server-1");
        api.syncRoleInfo(user.uid, role);
        try {
            // A price of 0.99 is above zero, so the request passes PaymentRequest.isValid; the
            // lambda is the PaymentCallback and prints the finish code.
            api.pay(new PaymentRequest("gems60", "game-order-1", 0.99f, "USD"), code -> print("pay: onPaymentFinish " + code));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
