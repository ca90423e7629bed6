/*
 * Holds in-memory state: whether the stored account changed, the region list and whether refresh
 * is allowed. ServerConfig.update sets the refresh flag, and hasPermissions checks the permissions
 * SdkConfig asks for.
 */
package com.netease.mpay.oversea.state;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.netease.mpay.oversea.region.RegionItem;

import java.util.ArrayList;

/**
 * What this process knows about the SDK as it runs.
 */
public class RuntimeState {
    // A flow changed the stored account (its safe mail).
    private boolean accountUpdated;
    // The countries the verification page offers, as the server last sent them.
    private ArrayList<RegionItem> countries = new ArrayList<>();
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
        // With the storage permission off, getPermissions returns an empty array, and this method
        // returns true at once.
        for (String permission : GlobalState.getConfig().getPermissions()) {
            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The live list is returned, not a copy, so a caller that changes it changes what every later
     * caller sees.
     */
    public ArrayList<RegionItem> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<RegionItem> countries) {
        this.countries = countries;
    }
}
