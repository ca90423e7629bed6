/*
 * Drives the example game end to end in one Robolectric test, acting the player's part on each SDK
 * screen the game starts. next waits until the game has started an activity, then builds that
 * SdkActivity from the intent. waitFor pumps the main looper between checks, so the SDK's posted
 * work and callbacks can run between steps. The server is stopped in finally even when a step
 * throws.
 */
package com.netease.mpay.oversea.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.netease.mpay.oversea.ui.SdkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stub.SdkServer;

/**
 * Runs the example game under Robolectric against the stand-in server, playing the player's part
 * on the SDK's screens: guest login, then leaving the order's page unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer();
        server.start(0);
        try {
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class,
                    new Intent().putExtra("server_url", server.url())).setup().get();
            // The first started activity is the login screen that onCreate's login call opened.
            Activity login = next(game);
            ArrayList<View> guest = new ArrayList<>();
            login.getWindow().getDecorView().findViewsWithText(guest, "Play as guest", View.FIND_VIEWS_WITH_TEXT);
            // Clicking the guest button logs in; onLoginSuccess then calls play, whose pay starts
            // the order's page that next picks up.
            guest.get(0).performClick();
            Activity payment = next(game);
            ExampleGameActivity.print("current user: " + game.api.getCurrentUser().uid + ", order page: "
                    + server.orders.keySet() + ", synced roles: " + server.roles.keySet());
            // Backing out of the order's page leaves the order unpaid.
            payment.onBackPressed();
            game.api.logout();
            waitFor(() -> game.api.getCurrentUser() == null);
            ExampleGameActivity.print("after logout, current user: " + game.api.getCurrentUser());
        } finally {
            server.stop();
        }
    }

    // The SDK's activity that the game's last call started, once it has.
    private Activity next(Activity game) throws Exception {
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SdkActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // After 500 rounds of about 10 ms each, roughly five seconds, it returns whether or not
        // the condition held, leaving the caller's next step to decide.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
