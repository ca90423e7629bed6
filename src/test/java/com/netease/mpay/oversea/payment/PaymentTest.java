/*
 * Drives the payment web page through FlowHarness. The game calls pay, the SdkActivity that starts
 * is shown, and the tests act on its WebViewEx. They check that every way out reports code 2003 to
 * the PaymentCallback exactly once and finishes the page, and that the JavaScript bridge loads the
 * signed-in account's token into the page. They also check that page data with an empty URL ends
 * at once, and which URLs leave the WebView. Each test starts signed in with a Google account on
 * the SdkServer.
 */
package com.netease.mpay.oversea.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.netease.mpay.oversea.FlowHarness;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.PaymentRequest;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.ui.SdkActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.web.WebViewEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.SdkServer;

/** The payment web page's rules, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends FlowHarness {
    /**
     * Each result is recorded as "payment <code>" in the harness's heard list, so a single exit
     * yields exactly "[payment 2003]".
     */
    private final PaymentCallback paymentCallback = code -> heard.add("payment " + code);
    private SdkServer.Account account;
    private WebViewEx webView;

    @Before
    public void signInGoogle() {
        account = signIn(AccountType.GOOGLE);
    }

    @Test
    public void everyExitReports2003OnceAndFinishes() throws Exception {
        openOrderPage();
        sdk.findViewById(R.id.netease_mpay_oversea__title_bar_back).performClick();
        assertEquals("[payment 2003]", heard.toString());
        assertTrue(sdk.isFinishing());

        // heard is cleared between exits, so each full-string check covers only the latest exit
        // and would catch a second report.
        heard.clear();
        openOrderPage();
        sdk.onBackPressed();
        assertEquals("[payment 2003]", heard.toString());
        assertTrue(sdk.isFinishing());

        heard.clear();
        openOrderPage();
        bridge().closeWindow();
        // The bridge call's effect only shows once idle() has run pending main-thread work.
        idle();
        assertEquals("[payment 2003]", heard.toString());
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void theBridgeLoadsTheAccountsTokenIntoThePage() throws Exception {
        openOrderPage();
        bridge().getSDKToken();
        idle();
        // The token reaches the page as a javascript: URL calling NMOJSBridge.Common.setSdkToken
        // with the token in double quotes.
        assertEquals("javascript:NMOJSBridge.Common.setSdkToken(\"" + account.token + "\");",
                shadowOf((WebView) webView).getLastLoadedUrl());
    }

    @Test
    public void dataWithoutAUrlEndsAtOnceWith2003() {
        Bundle bundle = new Bundle();
        // With an empty URL in PaymentWebData, the activity reports 2003 during setup and is
        // finishing before any user action.
        bundle.putParcelable("data", new TransmissionData.PaymentWebData("", paymentCallback));
        // The PaymentWebData is wrapped in a Bundle under "data", and that Bundle is placed in the
        // intent extra also named "data".
        Activity page = Robolectric.buildActivity(SdkActivity.class, new Intent(host, SdkActivity.class).putExtra("data", bundle)).setup().get();
        assertEquals("[payment 2003]", heard.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aUrlWithAnExternalPrefixOpensOutsideTheWebView() throws Exception {
        openOrderPage();
        // A market: URL makes shouldOverrideUrlLoading return true and start an ACTION_VIEW
        // intent, while a page on the server returns false and stays in the WebView.
        assertTrue(shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=game"));
        Intent outside = shadowOf(sdk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("market://details?id=game", outside.getDataString());
        assertFalse(shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/page/pay"));
    }

    private void openOrderPage() throws Exception {
        api.pay(new PaymentRequest("gems60", "game-order-1", 0.99f, "USD"), paymentCallback);
        // pay starts SdkActivity from the host without blocking, so the helper polls until the
        // host has a started activity before calling show().
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        show();
        // Looked up on the shown page, so each call of openOrderPage replaces the field with the
        // new page's view.
        webView = sdk.findViewById(R.id.netease_mpay_oversea__webview);
    }

    private WebViewEx.Bridge bridge() {
        // Fetches the object registered on the shadow WebView under WebViewEx.BRIDGE_NAME, so
        // tests can call the bridge's methods as the page's script would.
        return (WebViewEx.Bridge) shadowOf((WebView) webView).getJavascriptInterface(WebViewEx.BRIDGE_NAME);
    }
}
