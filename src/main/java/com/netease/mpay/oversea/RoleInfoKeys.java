/*
 * Names the three role fields as constants and turns a role map into readable text.
 */
package com.netease.mpay.oversea;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The keys of the role info a game passes to syncRoleInfo().
 */
public class RoleInfoKeys {
    public static final String ROLE_ID = "role_id";
    public static final String NICKNAME = "nickname";
    public static final String HOST_NAME = "host_name";

    // The role info as text, one "key: value" line per entry in key order.
    public static String getRoleInfo(HashMap<String, String> roleInfo) {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy sorts by key, so HashMap order does not matter: {role_id=hero-1,
        // nickname=Hero} gives "nickname: Hero\nrole_id: hero-1\n".
        for (Map.Entry<String, String> entry : new TreeMap<>(roleInfo).entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        return text.toString();
    }
}
