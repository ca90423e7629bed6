/*
 * Each test gets a fresh SdkServer on a free port, a Robolectric host activity and an
 * MpayOverseaApi pointed at that server under a game id unique to the run, and the server is
 * stopped afterwards. A test calls the api, then show() builds the SdkActivity from the intent the
 * host last started. The test then acts on that screen and calls leave() to back out. Callbacks
 * land on the main looper, so await() keeps draining it until the test's condition holds. signIn()
 * and stored() write and read the account store under the same game id the api uses.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.SdkActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.SdkServer;

/**
 * A game's activity with MpayOverseaApi built on it against the stand-in server, and the steps
 * the flow tests take on the SDK's screens. Callbacks record what they hear in {@link #heard}.
 */
public abstract class FlowHarness {
    /**
     * The nanosecond suffix gives each test instance its own game id, and every AccountLoader here
     * is built with it, so accounts saved by one test are not read back by another.
     */
    protected final String game = "game" + System.nanoTime();
    /**
     * Kept in arrival order; tests compare its toString, for example "[error 500]".
     */
    protected final List<String> heard = new ArrayList<>();
    protected SdkServer server;
    protected Activity host;
    protected MpayOverseaApi api;
    protected ActivityController<SdkActivity> controller;
    protected Activity sdk;

    protected final MpayLoginCallback callback = new MpayLoginCallback() {
        @Override
        public void onDialogFinish(User user) {
            // A dialog finish with no user is recorded as "finish null".
            heard.add("finish " + (user == null ? null : user.uid));
        }

        @Override
        public void onFailure(int errorCode, String errorMsg, int errorType) {
            heard.add("failure " + errorCode);
        }

        @Override
        public void onLoginSuccess(User user) {
            heard.add("success " + user.uid);
        }

        @Override
        public void onUserLogout() {
            heard.add("logout");
        }
    };

    @Before
    public void startGame() throws Exception {
        // Each test is a new run of the game: no flow of an earlier one is on screen.
        ApiGuard.setBusy(false);
        server = new SdkServer();
        // Port 0 lets the server choose a free port; url() is read only after start, so the api
        // points at whichever port was chosen.
        server.start(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        api = new MpayOverseaApi(host, "key", new GameConfig(game, server.url()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // An account of the stand-in, stored as signed in on this device.
    protected SdkServer.Account signIn(AccountType type) {
        SdkServer.Account account = server.newAccount(type.getCode());
        // Saved through a new AccountLoader on the same host and game id, so stored() and the SDK,
        // which runs under that game id, read the same entry.
        new AccountLoader(host, game).accounts().saveLoginInfo(new LoginInfo.Builder(account.uid, account.token,
                null, account.uid, type, null, null, true).build());
        return account;
    }

    protected LoginInfo stored() {
        return new AccountLoader(host, game).accounts().getLoginInfo();
    }

    // Shows the SDK's activity that the last call started.
    protected void show() {
        // getNextStartedActivity takes the intent off Robolectric's list of started activities, so
        // each show() needs its own preceding start; setup() runs create, start and resume before
        // the queued work is drained.
        controller = Robolectric.buildActivity(SdkActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        sdk = controller.get();
        idle();
    }

    // Closes the SDK's activity by back, as a player leaves it.
    protected void leave() {
        // Back goes first so the activity's own back handling runs; the controller then takes it
        // through pause, stop and destroy.
        sdk.onBackPressed();
        controller.pause().stop().destroy();
        idle();
    }

    protected View findText(int text, Object... args) {
        // Formats the string resource with args as the screen would, then searches the whole
        // window for it; null if no TextView shows exactly that text.
        return findText(sdk.getWindow().getDecorView(), sdk.getString(text, args));
    }

    private static View findText(View view, String text) {
        // Depth-first, returning the first exact match in child order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition makes a view that is not a ViewGroup skip the
        // loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void await(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds of draining the main looper and sleeping 10 ms, about three seconds in
        // all, so work posted from server threads gets to run; the final assert fails the test if
        // the condition never became true.
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
