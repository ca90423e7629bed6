/*
 * Filled by VerifyMailCodeRequest's parse; each field is null when its key is missing.
 */
package com.netease.mpay.oversea.safemail.model;

/**
 * The account a retrieve code belongs to, a token to log it in, and the server's message.
 */
public class VerifyMailCodeResult {
    public String message;
    public String userId;
    public String token;
}
