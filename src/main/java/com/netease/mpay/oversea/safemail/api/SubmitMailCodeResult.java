/*
 * Carries the safe_mail value SubmitMailCodeRequest.parse reads from the answer.
 */
package com.netease.mpay.oversea.safemail.api;

/**
 * The account's safe mail after a submitted code (null once unbound).
 */
public class SubmitMailCodeResult {
    public String safeMail;
}
