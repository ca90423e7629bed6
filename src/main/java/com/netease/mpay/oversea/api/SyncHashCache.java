/*
 * A single public static string that any code in the process can read and replace.
 */
package com.netease.mpay.oversea.api;

/**
 * The hash of the role info syncRoleInfo() last took in this process; empty before the first.
 */
public class SyncHashCache {
    public static String lastHash = "";
}
