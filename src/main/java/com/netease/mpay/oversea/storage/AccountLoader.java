/*
 * Binds a context and game id to the three stores of that game id, fetched anew on each call.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.logincache.DeviceInfoStore;
import com.netease.mpay.oversea.logincache.LoginInfoStore;
import com.netease.mpay.oversea.storage.role.RoleStore;

/**
 * The stores of one game id.
 */
public class AccountLoader {
    private final Context context;
    private final String gameId;

    public AccountLoader(Context context, String gameId) {
        this.context = context;
        this.gameId = gameId;
    }

    public LoginInfoStore accounts() {
        return LoginInfoStore.getInstance(context, gameId);
    }

    public DeviceInfoStore channels() {
        return DeviceInfoStore.getInstance(context, gameId);
    }

    /**
     * Logins and device info come through each store's getInstance, but roles() builds a new
     * RoleStore every time.
     */
    public RoleStore roles() {
        return new RoleStore(context, gameId);
    }
}
