package com.netease.mpay.oversea.payment;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.payment.api.PaymentRequest;
import com.netease.mpay.oversea.payment.api.PaymentResult;
import com.netease.mpay.oversea.widget.ActivityHolder;

import org.json.JSONObject;

/**
 * Sends one payment request for the signed-in account to the game's server; prepareUrl is the
 * game id.
 */
public class PaymentTask extends ApiTask {

    String orderId;
    String orderNo;
    int channel;
    String sdkToken;
    String productId;
    String productDesc;
    String notifyUrl;
    String extra;
    int quantity;
    float price;
    JSONObject extraParams;

    public PaymentTask(Activity activity, String prepareUrl, String orderId, LoginInfo loginInfo, int chanelId, String productId,
                       String productDesc, String notifyUrl, String extra, int quantity,
                       float price, JSONObject extraParams, RequestCallback<PaymentResult> callback) {
        super(activity, prepareUrl, null, callback);
        // Records the activity before any request runs.
        ActivityHolder.getInstance().setActivity(activity);

        this.orderId = orderId;
        // loginInfo must be non-null. Its user id is sent as orderNo and its token as sdkToken.
        this.orderNo = loginInfo.uid;
        this.channel = chanelId;
        this.sdkToken = loginInfo.token;
        this.productId = productId;
        this.productDesc = productDesc;
        this.notifyUrl = notifyUrl;
        this.extra = extra;
        this.quantity = quantity;
        this.price = price;
        this.extraParams = extraParams;
    }

    /**
     * The client sends to the server of the game given as prepareUrl and throws ApiException when
     * the call fails.
     */
    protected PaymentResult requestPayment(ApiTask<PaymentResult>.Session p) throws ApiException {
        ApiClient<PaymentResult> requester = new ApiClient<>(activity, privateKey);
        return requester.execute(new PaymentRequest(orderId,
                orderNo,
                sdkToken,
                channel,
                productId,
                productDesc,
                notifyUrl,
                extra,
                quantity,
                price,
                extraParams));
    }

    @Override
    protected Object buildResult(ApiTask.Session p) throws ApiException {
        return requestPayment(p);
    }
}
