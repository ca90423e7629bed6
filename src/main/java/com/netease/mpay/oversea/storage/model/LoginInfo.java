/*
 * Holds a game's signed-in account and round-trips it through UTF-8 JSON for LoginInfoStore.
 * fromBytes rebuilds an instance through Builder. Builder.copyFrom copies by serializing the
 * source and parsing it back, so a copy carries exactly the fields that toBytes writes. Callers
 * check isValid before treating a stored login as usable.
 */
package com.netease.mpay.oversea.storage.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The signed-in account of a game, as LoginInfoStore keeps it.
 */
public class LoginInfo {
    public String uid;
    public String token;
    public String refreshToken;
    public String accountId;
    /**
     * A new instance starts as UNKNOWN; the Builder constructor then overwrites it with the type
     * it is given.
     */
    public AccountType accountType = AccountType.UNKNOWN;
    public String displayName;
    public String bindInfo;
    public boolean remember;
    public String extra;
    public String safeMail;
    public int clientType;
    public int weight;
    public boolean tokenInvalid;
    /**
     * minor and promptData have no public setter, so only Builder and fromBytes set them; toBytes
     * keeps both.
     */
    private boolean minor;
    private String promptData;

    /**
     * A login needs a uid and a token that are neither null nor empty, and it must not be marked
     * invalid. For example, uid "1" and token "t" with tokenInvalid true is not valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token) && !tokenInvalid;
    }

    public boolean isMinor() {
        return minor;
    }

    public String getPromptData() {
        return promptData;
    }

    /**
     * putOpt leaves out null strings, while ints and booleans are always written, so a round trip
     * through fromBytes returns the same values. Returns null if building the JSON fails.
     */
    public byte[] toBytes() {
        try {
            return new JSONObject().putOpt("uid", uid).putOpt("token", token).putOpt("refreshToken", refreshToken)
                    .putOpt("accountId", accountId).put("accountType", accountType.getCode())
                    .putOpt("displayName", displayName).putOpt("bindInfo", bindInfo).put("remember", remember)
                    .putOpt("extra", extra).putOpt("safeMail", safeMail).put("clientType", clientType)
                    .put("weight", weight).put("tokenInvalid", tokenInvalid).put("minor", minor)
                    .putOpt("promptData", promptData).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    public static LoginInfo fromBytes(byte[] bytes) {
        try {
            JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Strings missing from the JSON come back null through optString's null default, ints
            // as 0 and booleans as false. This matches toBytes leaving null strings out.
            LoginInfo info = new Builder(o.optString("uid", null), o.optString("token", null),
                    o.optString("refreshToken", null), o.optString("accountId", null),
                    AccountType.fromCode(o.optInt("accountType")), o.optString("displayName", null),
                    o.optString("bindInfo", null), o.optBoolean("remember"))
                    .setExtra(o.optString("extra", null)).safeMail(o.optString("safeMail", null))
                    .setClientType(o.optInt("clientType")).setWeight(o.optInt("weight"))
                    .setMinor(o.optBoolean("minor")).setPromptData(o.optString("promptData", null)).build();
            // Builder has no setter for tokenInvalid, so it is set on the built instance.
            info.tokenInvalid = o.optBoolean("tokenInvalid");
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints no token or refresh token, and leaves out bindInfo, extra, safeMail and
        // promptData.
        return "LoginInfo{uid=" + uid + ", accountId=" + accountId + ", accountType=" + accountType
                + ", displayName=" + displayName + ", clientType=" + clientType + ", weight=" + weight
                + ", tokenInvalid=" + tokenInvalid + ", minor=" + minor + "}";
    }

    /**
     * Fills a single LoginInfo in place. build returns that same instance rather than a copy, so a
     * setter called after build still changes it.
     */
    public static class Builder {
        /**
         * copyFrom replaces this instance as a whole.
         */
        private LoginInfo info = new LoginInfo();

        public Builder(String uid, String token, String refreshToken, String accountId, AccountType accountType,
                       String displayName, String bindInfo, boolean remember) {
            info.uid = uid;
            info.token = token;
            info.refreshToken = refreshToken;
            info.accountId = accountId;
            info.accountType = accountType;
            info.displayName = displayName;
            info.bindInfo = bindInfo;
            info.remember = remember;
        }

        /**
         * Takes every field of the given login, including those passed to the constructor.
         */
        public Builder copyFrom(LoginInfo other) {
            // Serializing and parsing gives a new instance with the other login's fields, so later
            // setters do not touch the other login. Anything the builder held before is dropped,
            // so call copyFrom before any setter.
            info = fromBytes(other.toBytes());
            return this;
        }

        public Builder safeMail(String safeMail) {
            info.safeMail = safeMail;
            return this;
        }

        public Builder setExtra(String extra) {
            info.extra = extra;
            return this;
        }

        public Builder setClientType(int clientType) {
            info.clientType = clientType;
            return this;
        }

        public Builder setWeight(int weight) {
            info.weight = weight;
            return this;
        }

        public Builder setMinor(boolean minor) {
            info.minor = minor;
            return this;
        }

        public Builder setPromptData(String promptData) {
            info.promptData = promptData;
            return this;
        }

        /**
         * Returns the builder's own instance; tokenInvalid stays false unless it is set
         * afterwards.
         */
        public LoginInfo build() {
            return info;
        }
    }
}
