/*
 * Holds a device id. toBytes writes it as UTF-8 JSON and fromBytes reads it back; null fields are
 * left out on write and read back as null.
 */
package com.netease.mpay.oversea.storage.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The device id a game's server gave this device, keyed by the game id in userId.
 */
public class ChannelInfo {
    public String userId;
    public String deviceId;

    public byte[] toBytes() {
        try {
            return new JSONObject().putOpt("userId", userId).putOpt("deviceId", deviceId)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    public static ChannelInfo fromBytes(byte[] bytes) {
        try {
            // Null bytes throw NullPointerException; text that is not a JSON object gives null
            // instead of an empty record.
            JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            ChannelInfo info = new ChannelInfo();
            info.userId = o.optString("userId", null);
            info.deviceId = o.optString("deviceId", null);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ChannelInfo{userId=" + userId + ", deviceId=" + deviceId + "}";
    }
}
