package com.netease.mpay.oversea.net.response;

/**
 * The server's answer to a mail-code send; a success carries nothing more.
 */
public class SendMailCodeResult {
}
