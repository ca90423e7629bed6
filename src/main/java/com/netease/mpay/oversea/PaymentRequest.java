/*
 * A mutable set of order fields: the constructor fills the four required ones, and the role fields
 * and extra stay null until the game sets them.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

/**
 * What a game pays for through pay(): its product and its own order id, the price in currency,
 * and the role paying; extra is the game's own data for the order.
 */
public class PaymentRequest {
    public String productId;
    public String orderId;
    public float price;
    public String currency;
    public String serverId;
    public String roleId;
    public String roleName;
    public String extra;

    public PaymentRequest(String productId, String orderId, float price, String currency) {
        this.productId = productId;
        this.orderId = orderId;
        this.price = price;
        this.currency = currency;
    }

    /**
     * Empty product or order ids fail, and so does any price of 0 or below, so 0.99 passes but 0
     * does not; currency and role fields are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(orderId) && price > 0;
    }
}
