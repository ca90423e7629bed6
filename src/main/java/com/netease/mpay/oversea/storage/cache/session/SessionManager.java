/*
 * Prepares a game id's stores and makes sure its device info holds a device id, creating a random
 * one the first time.
 */
package com.netease.mpay.oversea.storage.cache.session;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.ChannelInfo;

import java.util.UUID;

/**
 * Sets up the stores of a game id, and gives this device its id for that game the first time.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public void init(Activity activity, String gameId) {
        AccountLoader loader = new AccountLoader(activity, gameId);
        // The returned store is not kept; the call is made only for the work its getInstance does.
        loader.accounts();
        ChannelInfo device = loader.channels().getInfo();
        // An id is made only when none is stored, so later calls keep the first UUID.
        if (device == null || TextUtils.isEmpty(device.deviceId)) {
            device = new ChannelInfo();
            device.deviceId = UUID.randomUUID().toString();
            loader.channels().saveInfo(device);
        }
    }
}
