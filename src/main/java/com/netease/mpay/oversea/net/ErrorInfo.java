/*
 * An immutable pair of an error code and a message, used for every failure: an HTTP status, the
 * executor's negative code, or the server's answer code.
 */
package com.netease.mpay.oversea.net;

/**
 * An error code with its message (the message may be null).
 */
public class ErrorInfo {
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
