package com.netease.mpay.oversea.payment;

import android.app.Activity;

import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.core.ApiException;
import com.netease.mpay.oversea.core.ApiTask;
import com.netease.mpay.oversea.core.RequestExecutor;
import com.netease.mpay.oversea.core.TaskCallback;
import com.netease.mpay.oversea.payment.api.PaymentRequest;
import com.netease.mpay.oversea.payment.api.PaymentResult;
import com.netease.mpay.oversea.widget.ActivityHolder;

import org.json.JSONObject;

/**
 * Sends one payment request for the signed-in account to the URL passed as prepareUrl.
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

    public PaymentTask(Activity activity, String prepareUrl, String orderId, AccountInfo2 loginInfo, int chanelId, String productId,
                       String productDesc, String notifyUrl, String extra, int quantity,
                       float price, JSONObject extraParams, TaskCallback callback) {
        super(activity, prepareUrl, null, callback);
        // Records the activity before any request runs.
        ActivityHolder.getInstance().setActivity(activity);

        this.orderId = orderId;
        // loginInfo must be non-null. Its user id is sent as orderNo and its token as sdkToken.
        this.orderNo = loginInfo.userId;
        this.channel = chanelId;
        this.sdkToken = loginInfo.sdkToken;
        this.productId = productId;
        this.productDesc = productDesc;
        this.notifyUrl = notifyUrl;
        this.extra = extra;
        this.quantity = quantity;
        this.price = price;
        this.extraParams = extraParams;
    }

    /**
     * The executor targets the prepareUrl given to the constructor and throws ApiException when
     * the call fails.
     */
    protected PaymentResult requestPayment(ApiTask<PaymentResult>.TaskContext p) throws ApiException {
        RequestExecutor<PaymentResult> requester = new RequestExecutor<>(activity, url);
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
    protected Object runTask(ApiTask.TaskContext p) throws ApiException {
        return requestPayment(p);
    }
}
