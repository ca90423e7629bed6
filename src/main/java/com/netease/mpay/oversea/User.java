/*
 * An immutable snapshot of the account: every field is final and set once by the constructor, so a
 * refreshed token arrives as a new User instead of changing this one. LoginLauncher.toUser is
 * where the SDK builds it from storage.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.storage.model.AccountType;

/**
 * The signed-in account as a game sees it.
 */
public class User {
    public final String uid;
    public final String displayName;
    public final int loginType;
    public final String deviceId;
    public final String userData;
    public final String token;
    public final AccountType accountType;

    public User(String uid, String displayName, int loginType, String deviceId, String userData, String token, AccountType accountType) {
        this.uid = uid;
        this.displayName = displayName;
        this.loginType = loginType;
        this.deviceId = deviceId;
        this.userData = userData;
        this.token = token;
        this.accountType = accountType;
    }
}
