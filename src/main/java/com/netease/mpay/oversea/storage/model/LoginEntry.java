/*
 * Holds one game's login record in the legacy format and turns it to and from UTF-8 JSON bytes.
 * toBytes and fromBytes use the same keys, so a record written by one reads back through the
 * other. Absent strings come back as null, and absent numbers and flags as 0 and false.
 */
package com.netease.mpay.oversea.storage.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A game's login as the legacy file keeps it, keyed by the game id in userId.
 */
public class LoginEntry {
    /**
     * Holds the game id, per the class comment, not an account's uid.
     */
    public String userId;
    public String uid;
    public String accountId;
    public int clientType;
    public int weight;
    public AccountType accountType;
    public boolean tokenInvalid;

    public LoginEntry(String userId, String uid, String accountId, int clientType, int weight,
                      AccountType accountType, boolean tokenInvalid) {
        this.userId = userId;
        this.uid = uid;
        this.accountId = accountId;
        this.clientType = clientType;
        this.weight = weight;
        this.accountType = accountType;
        this.tokenInvalid = tokenInvalid;
    }

    /**
     * putOpt leaves out a null string, so a null field writes no key, and fromBytes reads the
     * missing key back as null.
     */
    public byte[] toBytes() {
        try {
            return new JSONObject().putOpt("userId", userId).putOpt("uid", uid).putOpt("accountId", accountId)
                    .put("clientType", clientType).put("weight", weight).put("accountType", accountType.getCode())
                    .put("tokenInvalid", tokenInvalid).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // Gives null on a JSON error, so a caller must check the result before storing it.
            return null;
        }
    }

    public static LoginEntry fromBytes(byte[] bytes) {
        try {
            JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // accountType is stored as its code; a missing code reads as 0 and is passed through
            // AccountType.fromCode.
            return new LoginEntry(o.optString("userId", null), o.optString("uid", null), o.optString("accountId", null),
                    o.optInt("clientType"), o.optInt("weight"), AccountType.fromCode(o.optInt("accountType")),
                    o.optBoolean("tokenInvalid"));
        } catch (JSONException e) {
            // Bytes that are not a JSON object give null instead of an entry.
            return null;
        }
    }
}
