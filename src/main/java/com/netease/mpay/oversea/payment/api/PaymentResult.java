/*
 * Holds the order id PaymentRequest.parse reads; null when absent.
 */
package com.netease.mpay.oversea.payment.api;

/**
 * The server's order for a payment.
 */
public class PaymentResult {
    public String orderId;
}
