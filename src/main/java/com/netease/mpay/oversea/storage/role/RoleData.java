/*
 * Holds an account's last reported game role and serializes it as UTF-8 JSON. toBytes and
 * fromBytes are package-private, so only code in this package, such as RoleStore, can call them.
 * RoleStore encrypts the bytes before storing them.
 */
package com.netease.mpay.oversea.storage.role;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The game role of an account, as the game last reported it.
 */
public class RoleData {
    public String uid;
    public String hostName;
    public String nickname;

    public RoleData(String uid) {
        this.uid = uid;
    }

    /**
     * Replaces both fields together, so passing null for one clears it.
     */
    public void update(String hostName, String nickname) {
        this.hostName = hostName;
        this.nickname = nickname;
    }

    byte[] toBytes() {
        try {
            // putOpt drops null fields, and fromBytes reads a missing key back as null.
            return new JSONObject().putOpt("uid", uid).putOpt("hostName", hostName).putOpt("nickname", nickname)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    static RoleData fromBytes(byte[] bytes) {
        try {
            JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // The role is created with its uid first, and update then fills the host and nickname,
            // the same path an outside caller uses.
            RoleData role = new RoleData(o.optString("uid", null));
            role.update(o.optString("hostName", null), o.optString("nickname", null));
            return role;
        } catch (JSONException e) {
            return null;
        }
    }
}
