/*
 * Five plain constants, one for each language a game can pick.
 */
package com.netease.mpay.oversea;

/**
 * The language a game runs in, set through MpayOverseaApi.setLanguage.
 */
public enum GameLanguage {
    EN,
    ZH_CN,
    ZH_TW,
    ZH_HK,
    JA
}
