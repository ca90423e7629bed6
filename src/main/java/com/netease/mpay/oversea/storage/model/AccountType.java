/*
 * Lists the account types with the numeric codes stored and sent for them; fromCode maps a code
 * back to its type.
 */
package com.netease.mpay.oversea.storage.model;

public enum AccountType {
    UNKNOWN(0), GUEST(1), GOOGLE(2), FACEBOOK(3), LINE(4), TOKEN(9);

    private final int code;

    AccountType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    // A third-party sign-in channel, as the login page offers them.
    public boolean isChannel() {
        return this != UNKNOWN && this != GUEST && this != TOKEN;
    }

    public static AccountType fromCode(int code) {
        for (AccountType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // An unlisted code, such as 5, maps to UNKNOWN instead of failing.
        return UNKNOWN;
    }
}
