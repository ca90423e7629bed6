/*
 * Stores who signed in last as a small JSON record: toBytes writes the five fields as UTF-8 JSON,
 * and fromBytes reads them back.
 */
package com.netease.mpay.oversea.storage.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The session record of a game: which account signed in last, with what type.
 */
public class AccountInfo {
    public String userId;
    public String accountId;
    public int accountTypeCode;
    public int clientType;
    public int weight;

    public AccountInfo(String userId, String accountId, int accountTypeCode, int clientType, int weight) {
        this.userId = userId;
        this.accountId = accountId;
        this.accountTypeCode = accountTypeCode;
        this.clientType = clientType;
        this.weight = weight;
    }

    public byte[] toBytes() {
        try {
            // putOpt skips a null string, so a null userId or accountId is left out instead of
            // being written as null.
            return new JSONObject().putOpt("userId", userId).putOpt("accountId", accountId)
                    .put("accountTypeCode", accountTypeCode).put("clientType", clientType).put("weight", weight)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    public static AccountInfo fromBytes(byte[] bytes) {
        try {
            // Null bytes throw NullPointerException from the String constructor; text that is not
            // a JSON object gives null.
            JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Missing keys read back as null strings and 0 ints, which matches what toBytes leaves
            // out.
            return new AccountInfo(o.optString("userId", null), o.optString("accountId", null),
                    o.optInt("accountTypeCode"), o.optInt("clientType"), o.optInt("weight"));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "AccountInfo{userId=" + userId + ", accountId=" + accountId + ", accountTypeCode=" + accountTypeCode
                + ", clientType=" + clientType + ", weight=" + weight + "}";
    }
}
