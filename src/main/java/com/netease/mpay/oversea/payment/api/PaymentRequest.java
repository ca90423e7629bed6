/*
 * Builds the order request the server answers at "payment/order": the constructor turns every
 * argument into a string parameter, and parse reads the order id back out of the answer into a
 * PaymentResult.
 */
package com.netease.mpay.oversea.payment.api;

import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.net.ApiRequest;

import org.json.JSONObject;

/**
 * Asks the server for an order: the game's order id, the account (uid, sdkToken) and what is
 * bought.
 */
public class PaymentRequest extends ApiRequest<PaymentResult> {

    public PaymentRequest(String orderId, String uid, String sdkToken, int channel, String productId,
                          String productDesc, String notifyUrl, String extra, int quantity, float price,
                          JSONObject extraParams) {
        super("payment/order");
        params.add(new StringParam("order_id", orderId));
        params.add(new StringParam("uid", uid));
        params.add(new StringParam("token", sdkToken));
        params.add(new StringParam("channel", String.valueOf(channel)));
        params.add(new StringParam("product_id", productId));
        params.add(new StringParam("product_desc", productDesc));
        params.add(new StringParam("notify_url", notifyUrl));
        params.add(new StringParam("extra", extra));
        params.add(new StringParam("quantity", String.valueOf(quantity)));
        // String.valueOf gives the float's shortest decimal text, so a price of 0.99f is sent as
        // "0.99".
        params.add(new StringParam("price", String.valueOf(price)));
        // A null extraParams is sent as a null parameter, not as the text "null".
        params.add(new StringParam("extra_params", extraParams == null ? null : extraParams.toString()));
    }

    @Override
    protected PaymentResult parse(JSONObject answer) {
        PaymentResult result = new PaymentResult();
        // Without "order_id" in the answer, orderId stays null.
        result.orderId = answer.optString("order_id", null);
        return result;
    }
}
