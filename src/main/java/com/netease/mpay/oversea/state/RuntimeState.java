package com.netease.mpay.oversea.state;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * What this process knows about the SDK as it runs.
 */
public class RuntimeState {
    // A flow changed the stored account (its safe mail).
    private boolean accountUpdated;
    // The server's init answer allows refresh().
    private boolean refreshEnabled;

    public boolean isAccountUpdated() {
        return accountUpdated;
    }

    public void setAccountUpdated(boolean accountUpdated) {
        this.accountUpdated = accountUpdated;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    // Whether the game holds every runtime permission the SDK asks for.
    public boolean hasPermissions(Activity activity) {
        for (String permission : GlobalState.getConfig().getPermissions()) {
            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
