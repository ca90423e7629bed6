/*
 * Carries the role id and message parsed from a role/sync answer; each is null when the answer
 * lacks it.
 */
package com.netease.mpay.oversea.sync.model;

/**
 * The server's answer to a role sync: the role it stored and its message.
 */
public class RoleSyncResult {
    public String roleId;
    public String message;
}
