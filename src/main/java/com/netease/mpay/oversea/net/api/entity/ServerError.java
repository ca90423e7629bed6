/*
 * Reads any JSON answer of the server into one flat object. The same class serves as an error
 * answer and as a login result, and every field is optional.
 */
package com.netease.mpay.oversea.net.api.entity;

import com.netease.mpay.oversea.storage.model.AccountType;

import org.json.JSONObject;

/**
 * The server's answer about an account: an error answer (code, message; a popup type when the
 * message is for a dialog; a login state when the account must take a further login step first),
 * or a login answer (uid, token, account type, the account's display name and safe mail, and the
 * state of a login not yet complete).
 */
public class ServerError {
    // Codes of answers about the account's token: not one the server knows, or one replaced by a
    // newer login.
    public static final int AUTH_FAILED = 1301;
    public static final int AUTH_EXPIRED = 1302;

    public int code;
    public String message;
    public int popupType;
    public String state;
    public String uid;
    public String token;
    public AccountType accountType;
    public String displayName;
    public String safeMail;

    /**
     * Every field uses an opt getter, so a missing key never throws; for example, {"code":1301}
     * gives code 1301, popupType 0 and null strings.
     */
    public static ServerError from(JSONObject answer) {
        ServerError error = new ServerError();
        error.code = answer.optInt("code");
        error.message = answer.optString("message", null);
        // 0 means no popup, and both RequestCallback and TokenLoginRequest take the popup path
        // only for nonzero values.
        error.popupType = answer.optInt("popup");
        error.state = answer.optString("state", null);
        error.uid = answer.optString("uid", null);
        error.token = answer.optString("token", null);
        // A missing account_type reaches AccountType.fromCode as 0.
        error.accountType = AccountType.fromCode(answer.optInt("account_type"));
        error.displayName = answer.optString("display_name", null);
        error.safeMail = answer.optString("safe_mail", null);
        return error;
    }
}
