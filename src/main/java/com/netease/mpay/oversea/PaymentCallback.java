/*
 * Reports the end of a payment to the game as one integer code.
 */
package com.netease.mpay.oversea;

public interface PaymentCallback {
    void onPaymentFinish(int code);
}
