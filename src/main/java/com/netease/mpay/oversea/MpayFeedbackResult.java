/*
 * An immutable pair of result code and message; both fields are final and set only by the
 * constructor.
 */
package com.netease.mpay.oversea;

/**
 * The server's answer to uploadEmail(): code 0 when it took the mail, with its message.
 */
public class MpayFeedbackResult {
    public final int code;
    public final String message;

    public MpayFeedbackResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
