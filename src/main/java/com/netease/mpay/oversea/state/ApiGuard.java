/*
 * Holds one process-wide flag with no count, so one setBusy(false) clears any number of
 * setBusy(true) calls.
 */
package com.netease.mpay.oversea.state;

/**
 * Tells whether one of the SDK's flows is on screen, so a second one is refused.
 */
public class ApiGuard {
    private static boolean busy;

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean busy) {
        ApiGuard.busy = busy;
    }
}
