package com.netease.mpay.oversea.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.payment.api.PaymentResult;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.SdkActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.web.WebViewEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.SdkServer;

/** The order request and the payment web page, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final String game = "game" + System.nanoTime();
    private final List<Integer> finishes = new ArrayList<>();
    private final PaymentCallback paymentCallback = code -> finishes.add(code);
    private SdkServer server;
    private Activity host;
    private LoginInfo account;
    private String orderId;
    private Activity sdk;
    private WebViewEx webView;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalState.getConfig().init(host, "key", new GameConfig(game, server.url()));
        await(() -> !GlobalState.getServerConfig().getWebWhitelist().isEmpty());
        SdkServer.Account signedIn = server.newAccount(AccountType.GOOGLE.getCode());
        account = new LoginInfo.Builder(signedIn.uid, signedIn.token, null, signedIn.uid, AccountType.GOOGLE, null, null, true).build();
        new AccountLoader(host, game).accounts().saveLoginInfo(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aTaskCreatesTheOrderAndStartPaymentOpensItsPage() throws Exception {
        openOrderPage();
        SdkServer.Order order = server.orders.get(orderId);
        assertEquals("gems60", order.productId);
        assertEquals("0.99", order.price);
        assertEquals(account.uid, order.uid);
        assertEquals("game-order-1", order.gameOrderId);
        assertEquals(server.url() + "/page/pay?game_id=" + game + "&order_id=" + orderId, shadowOf((WebView) webView).getLastLoadedUrl());
    }

    @Test
    public void everyExitReports2003OnceAndFinishes() throws Exception {
        openOrderPage();
        sdk.findViewById(R.id.netease_mpay_oversea__title_bar_back).performClick();
        assertEquals("[2003]", finishes.toString());
        assertTrue(sdk.isFinishing());

        finishes.clear();
        openOrderPage();
        sdk.onBackPressed();
        assertEquals("[2003]", finishes.toString());
        assertTrue(sdk.isFinishing());

        finishes.clear();
        openOrderPage();
        bridge().closeWindow();
        idle();
        assertEquals("[2003]", finishes.toString());
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void theBridgeLoadsTheAccountsTokenIntoThePage() throws Exception {
        openOrderPage();
        bridge().getSDKToken();
        idle();
        assertEquals("javascript:NMOJSBridge.Common.setSdkToken(\"" + account.token + "\");",
                shadowOf((WebView) webView).getLastLoadedUrl());
    }

    @Test
    public void dataWithoutAUrlEndsAtOnceWith2003() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", new TransmissionData.PaymentWebData("", paymentCallback));
        Activity page = Robolectric.buildActivity(SdkActivity.class, new Intent(host, SdkActivity.class).putExtra("data", bundle)).setup().get();
        assertEquals("[2003]", finishes.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aUrlWithAnExternalPrefixOpensOutsideTheWebView() throws Exception {
        openOrderPage();
        assertTrue(shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=game"));
        Intent outside = shadowOf(sdk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("market://details?id=game", outside.getDataString());
        assertFalse(shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/page/pay"));
    }

    private void openOrderPage() throws Exception {
        orderId = null;
        new PaymentTask(host, game, "game-order-1", account, AccountType.GOOGLE.getCode(), "gems60", "60 gems", "", "",
                1, 0.99f, null, new RequestCallback<PaymentResult>(host, game, null) {
            @Override
            public void onSuccess(PaymentResult result) {
                LoginLauncher.startPayment(game, result.orderId, paymentCallback);
                orderId = result.orderId;
            }

            @Override
            public void onFailure(ErrorInfo info) {
                throw new AssertionError(info.message);
            }
        }).execute();
        await(() -> orderId != null);
        ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        sdk = controller.get();
        webView = sdk.findViewById(R.id.netease_mpay_oversea__webview);
    }

    private WebViewEx.Bridge bridge() {
        return (WebViewEx.Bridge) shadowOf((WebView) webView).getJavascriptInterface(WebViewEx.BRIDGE_NAME);
    }

    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
