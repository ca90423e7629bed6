/*
 * Holds the two settings as plain public fields, so they can still be changed after construction;
 * the constructor only copies its arguments.
 */
package com.netease.mpay.oversea;

/**
 * What a game hands to MpayOverseaApi: its game id and the address of the SDK's server
 * (for example http://127.0.0.1:8080 for the stand-in on this machine).
 */
public class GameConfig {
    public String gameId;
    public String serverUrl;

    public GameConfig(String gameId, String serverUrl) {
        this.gameId = gameId;
        this.serverUrl = serverUrl;
    }
}
