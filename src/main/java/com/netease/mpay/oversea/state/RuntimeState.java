package com.netease.mpay.oversea.state;

/**
 * What this process knows about the SDK as it runs.
 */
public class RuntimeState {
    // A flow changed the stored account (its safe mail).
    private boolean accountUpdated;

    public boolean isAccountUpdated() {
        return accountUpdated;
    }

    public void setAccountUpdated(boolean accountUpdated) {
        this.accountUpdated = accountUpdated;
    }
}
