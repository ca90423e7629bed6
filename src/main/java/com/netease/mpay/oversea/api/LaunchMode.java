/*
 * Plain constants; LoginLauncher.firstStep gives pages to nine of them, and AuthRequest sends a
 * constant's name as launch_mode.
 */
package com.netease.mpay.oversea.api;

/**
 * The flow a screen or request runs for.
 */
public enum LaunchMode {
    LOGIN,
    LOGIN_BIND,
    AUTO_LOGIN,
    SWITCH_ACCOUNT,
    BIND_USER,
    USER_CENTER,
    DYNAMIC_WEB,
    INHERIT_LOGIN,
    SECURITY_EMAIL,
    RESTORE_ACCOUNT,
    API_BIND,
    PAYMENT,
    REFRESH,
    START_NEW_GAME
}
