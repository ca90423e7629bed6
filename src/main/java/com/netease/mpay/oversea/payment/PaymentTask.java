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
 * Sends one payment request for the signed-in account to the game's server.
 */
public class PaymentTask extends ApiTask {

    String orderId;
    String uid;
    int channel;
    String sdkToken;
    String productId;
    String productDesc;
    String notifyUrl;
    String extra;
    int quantity;
    float price;
    JSONObject extraParams;

    public PaymentTask(Activity activity, String gameId, String orderId, LoginInfo loginInfo, int channel, String productId,
                       String productDesc, String notifyUrl, String extra, int quantity,
                       float price, JSONObject extraParams, RequestCallback<PaymentResult> callback) {
        super(activity, gameId, null, callback);
        // Records the activity before any request runs.
        ActivityHolder.getInstance().setActivity(activity);

        this.orderId = orderId;
        // loginInfo must be non-null. Its user id is sent as uid and its token as sdkToken.
        this.uid = loginInfo.uid;
        this.channel = channel;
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
     * The client sends to the server of the game given as gameId and throws ApiException when
     * the call fails.
     */
    protected PaymentResult requestPayment(ApiTask<PaymentResult>.Session session) throws ApiException {
        ApiClient<PaymentResult> requester = new ApiClient<>(activity, gameId);
        return requester.execute(new PaymentRequest(orderId,
                uid,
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
    protected Object buildResult(ApiTask.Session session) throws ApiException {
        return requestPayment(session);
    }
}
